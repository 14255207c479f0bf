package emds.mapping.type;

import emds.util.BaseTableModel;

import java.net.URI;
import java.util.List;

/**
 * Renders the application infos of an {@link XMLSchemaAnnotation} as a table.
 */
public class AppInfosTableModel extends BaseTableModel {

    /** List of entries of the Table.
     */
    private List <AppInfo> appInfos;

    /**
     * Constructs an instance.
     */
    public AppInfosTableModel() {
        super();
        // Starts from an empty annotation so the list is never null and getRowCount works before a
        // real annotation is set.
        setAppInfos(new XMLSchemaAnnotation());
        addColumnDefinition("source", String.class);
        addColumnDefinition("info", String.class);
    }

    /**
     * 
     * Sets the AppInfos.
     * @param pAppInfos   the AppInfos to set
     */
    public void setAppInfos(XMLSchemaAnnotation pAppInfos) {
        // Rows are read from, added to and removed from the list this returns.
        this.appInfos = pAppInfos.getAppInfos();
        fireCompleteChanged();
    }

    /**
     * Adds an {@link AppInfo}.
     * @param pAppInfo   appInfo to add
     */
    public void addNewAppInfo(AppInfo pAppInfo) {
        // Taken before the add, so it is the new last row: with 3 entries the new row is 3.
        int index = appInfos.size();
        this.appInfos.add(pAppInfo);
        fireRowCreated(index);
    }

    /**
     * Removes an {@link AppInfo}.
     * @param pIndex   index of the entry to be removed
     */
    public void removeAppInfo(int pIndex) {
        // An out-of-range index throws here, before any row event is fired.
        this.appInfos.remove(pIndex);
        fireRowDeleted(pIndex);
    }
    
    @Override
    public int getRowCount() {
        return appInfos.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        AppInfo appInfo = appInfos.get(rowIndex);
        if (colIndex == 0) {
            URI sourceURI = appInfo.getSourceURI();
            if (sourceURI == null) {
                return "";
            }
            // For "emdsorch" URIs only the scheme-specific part is shown, so "emdsorch:x" displays
            // as "x".
            if ("emdsorch".equals(sourceURI.getScheme())) {
                return sourceURI.getSchemeSpecificPart();
            } else {
                return sourceURI.toString();
            }
        } else  {
            return appInfo.getContent();
        }
    }
    
    

}
