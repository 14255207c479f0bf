/*
 * Rewrites a list of process-token entries in place: entries are grouped by token, the root
 * token's group replaces the list, and nested groups are spliced in with a depth stamped on each
 * entry.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelperFunctions {

	public static void sortProcessTokenList(String rootToken, List<ProcessTokenInfo> processTokenInfos) {

		Map<String, List<ProcessTokenInfo>> tokenMap = new HashMap<String, List<ProcessTokenInfo>>();

		List<ProcessTokenInfo> tokenList = null;

		for (ProcessTokenInfo processToken : processTokenInfos) {

			if (tokenMap.containsKey(processToken.getToken())) {

				tokenList = tokenMap.get(processToken.getToken());
			} else {
				tokenList = new ArrayList<ProcessTokenInfo>();
				tokenMap.put(processToken.getToken(), tokenList);
			}

			tokenList.add(processToken);
		}

		List<ProcessTokenInfo> rootList = tokenMap.get(rootToken);
		// An unknown root leaves the list untouched; otherwise entries of tokens never reached
		// from the root are dropped from it.
		if (rootList == null) {
			return;
		}
		processTokenInfos.clear();
		processTokenInfos.addAll(rootList);

		int depth = 0;
		ProcessTokenInfo processToken = null;
		// size() is re-read on each pass, so spliced entries are visited too. Example, with open
		// and close as above: root [a, open with info X, b] and X [c, close] give a0, open0, c1,
		// close1, b0.
		for (int i = 0; i < processTokenInfos.size(); i++) {
			processToken = processTokenInfos.get(i);

			processToken.setDepth(depth);
			// action 7 from source 2 opens a nested token, whose entries are inserted right after it;
			// action 8 from source 2 closes it again
			if (processToken.getAction() == 7) {
				if (processToken.getSource() == 2) {
					depth += 1;
					List<ProcessTokenInfo> nestedList = tokenMap.get(processToken.getInfo());
					if (nestedList != null) {
						processTokenInfos.addAll(i + 1, nestedList);
					}
					continue;
				}
			} else {
				if (processToken.getAction() == 8) {
					if (processToken.getSource() == 2) {
						depth -= 1;
						continue;
					}
				}
			}
		}
	}
}
