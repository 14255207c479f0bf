package emds.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class organizes a list of values to be used 
 * in a bulk oriented manner. 
 * 
 */
public class DeletionBucket {

	private List<String> candidates = new ArrayList<String>();
	/**
	 * -1 means the bucket has not been executed since creation or since the last reset.
	 */
	private int resultCode = -1; 
	
	/**
	 * checks whether the bucket has to be executed
	 * @param bucketSize size of the bucket
	 * @return true when no result is known yet or the last result reached the bucket size
	 */
	public boolean mustExecuteBucket(int bucketSize){
		// A result equal to the bucket size suggests more rows remain. With bucketSize 100, a
		// result of 100 runs again and 37 does not.
		return this.resultCode == -1 || resultCode >= bucketSize; 
	}
	
	
	public void addCandidate(String candidate){
		candidates.add(candidate); 
	}
	
	/**
	 * bind the bucket content to the prepared statement
	 * @param statement statement to be bound
	 * @param bindListSize intra-statement size
	 * @throws SQLException sql exception
	 */
	public void bindBucketToStatement(PreparedStatement statement, int bindListSize) throws SQLException{
		// Every placeholder up to bindListSize is bound. Unused ones get "N/A" so the same
		// statement can be reused with fewer candidates. Candidates beyond bindListSize are not
		// bound.
		for(int i =0; i < bindListSize; ++ i){
			if(i < this.candidates.size()){
				statement.setString(i+1, this.candidates.get(i));
			}
			else{
				statement.setString(i+1, "N/A");
			}
		}
	}
	
	
	/**
	 * set the result code for the statement
	 * @param resultCode number of affected rows. 
	 */
	public void setResultCode(int resultCode){
		this.resultCode = resultCode; 
	}
	
	public void reset(){
		this.resultCode = -1; 
	}
}
