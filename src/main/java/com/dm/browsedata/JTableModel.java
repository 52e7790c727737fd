/*
 * Serves a JDBC result set to a Swing JTable and, in edit mode, lays pending cell edits and
 * deleted rows over it. setResultSet loads the column description from a Hashtable. getValueAt
 * then reads each cell on demand by moving the cursor with absolute and turns the value into a
 * string according to its SQL type. setValueAt keeps edits as JData entries in dataVec, and order
 * maps a displayed row to its result-set row by skipping the rows listed in delRow. setValueAt
 * needs setFrame called first, since it updates that frame's label, OK button and save flag.
 */
package com.dm.browsedata;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class JTableModel extends DefaultTableModel {
    private static final long serialVersionUID = -5810315910513707535L;
	/**
	 * Starts at -1. Only Const.JMANAGER_EDIT switches on editing and the edit and deletion
	 * overlay in getValueAt.
	 */
	private int tool = -1;
    /**
     * Column description read under the keys ColumnCount, ColumnNames, ColumnIdentity, ColumnDefs,
     * ColumnPrecisions, ColumnScales and ColumnTypes.
     */
    private Hashtable colinfo;
    /**
     * Indexed by 1-based JDBC column number; slot 0 is never filled, so the array holds colcount +
     * 1 entries.
     */
    public int[] coltypes;
    /**
     * Cached result-set metadata, used by the NUMERIC and DECIMAL branch of getValueAt.
     */
    private ResultSetMetaData metadata;
    /**
     * Size at or above which BLOB and CLOB cells show a placeholder instead of their content.
     */
    static final long MAXLENGTH = 1024;
    public int originalRowCount;
    /**
     * Rows reported to the table; setValueAt can raise it one past the rows that hold data.
     */
    public int rowCount;
    /**
     * Number of entries in dataVec; the lookup loops stop at this count, not at dataVec.size().
     */
    public int count = 0;
    public JCommit commit = new JCommit(this);
    public JExecuteAndShow eas; //JFrame
    /**
     * Deleted rows as Integer 1-based result-set row numbers, read by order.
     */
    public Vector delRow = new Vector();
    public Vector delFlagRow = new Vector();
    public int colcount = 0;
    public String[] columnNames;
    public ResultSet rs;
    public boolean[] columnIdentity;//是否是自增字段列
    public String[] columnDefs;//字段默认值
    public int[] columnPrecisions;//字段长度
    public int[] columnScales;//字段精度刻度
    /**
     * Pending cell edits as JData with 1-based row and column numbers, kept in ascending row order
     * by setValueAt.
     */
    public Vector dataVec = new Vector();
    private ResourceBundle res = JExecute.res;//国际化 
    private JTable table;
    
    public void setTable(JTable table){
    	this.table = table;
    }
    
    //设置当前操作的工具
    public void setTool(int i) {
        tool = i;
    }

    //为RS赋值
    void setResultSet(ResultSet rs, Hashtable colinfo) {
        this.colinfo = colinfo;
        this.rs = rs;        
        // Cleared so that the next numeric cell fetches metadata from the new result set.
        metadata = null;
        // A missing ColumnCount means zero columns, which also skips the ColumnTypes copy below,
        // so an empty Hashtable is accepted.
        Integer i = (Integer) colinfo.get("ColumnCount");
        colcount = i == null ? 0 : i.intValue();        
        columnNames = (String[])colinfo.get("ColumnNames");
        columnIdentity = (boolean[])colinfo.get("ColumnIdentity");
        columnDefs = (String[])colinfo.get("ColumnDefs");
        columnPrecisions = (int[])colinfo.get("ColumnPrecisions");
        columnScales = (int[])colinfo.get("ColumnScales");
        // ColumnTypes entry j-1 goes to slot j, matching the column numbers the JDBC getters take.
        coltypes = new int[colcount + 1];
        for (int j = 1; j <= colcount; j++)
            coltypes[j] = ((int[]) colinfo.get("ColumnTypes"))[j - 1];
    }
    //得到当前的列类型
    public int getColType(int col) {
        // Takes a 0-based column; any column at or past colcount gives -1 instead of a type code.
        if (col < colcount)
            return coltypes[col + 1];
        else
            return -1;
    }

    //设置当前使用的frame
    public void setFrame(JExecuteAndShow eas) {
        this.eas = eas;
    }

    //声明有多少行数据
    public void setRow(int r) {
        rowCount = r;
    }

    //改变表格结构
    public void fireTableStructureChanged() {
        // Reads the column count and names again from the stored description before notifying
        // listeners, so the table rebuilds from current values.
        if (colinfo != null) {
            Integer i = (Integer) colinfo.get("ColumnCount");
            colcount = i == null ? 0 : i.intValue();
            columnNames = (String[])colinfo.get("ColumnNames");
        }
        super.fireTableStructureChanged();
    }
    /**
     * 自增列不可编辑，其余单元格仅在tool为1时可编辑。
     */
    public boolean isCellEditable(int rowIndex,int columnIndex){
    	// Identity columns refuse editing in every mode, and this check runs first, so
    	// columnIdentity must cover any column asked about.
    	if(columnIdentity[columnIndex]) return false;
    	if(rowIndex==-1&&columnIndex==-1)
    		return false;
    	if(tool==Const.JMANAGER_EDIT)
    		return true;
    	return false;
    }
    //行数
    public int getRowCount() {
        return rowCount;
    }

    //列数
    public int getColumnCount() {
        return colcount;
    }

    //选择某行某列后得到的值
    public Object getValueAt(int row, int column) {
        String s = null;
        Blob blob;
        Clob clob;
        byte[] blobbuf;
        // Table indexes start at 0; JDBC rows and columns start at 1.
        row += 1;
        column += 1;
        int coltype = coltypes[column];
        if(tool==Const.JMANAGER_EDIT){
	        // Deleted rows are skipped only in edit mode; with rows 2 and 3 deleted, displayed row
	        // 2 becomes result-set row 4.
	        row += order(row);
	        // A pending edit for this cell takes the place of the stored value.
	        for (int i = 0; i < count; i++) {
	            JData data = (JData) dataVec.get(i);
	            if (row == data.getRow() && column == data.getColumn())
	                return data.getValue();
	        }
    	}
        try {
            // Needs a cursor that can move to any row; a row out of range falls through to an
            // empty string.
            if (rs.absolute(row))
                switch (coltype) {
                case Types.BIGINT:
                    s = "" + rs.getLong(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    blob = rs.getBlob(column);
                    if (rs.wasNull()) {
                        s = "<NULL>";
                        return s;
                    }
                    // Blobs under 1024 bytes show as 0x-prefixed hex; larger ones show the
                    // placeholder without their bytes being read.
                    if (blob.length() < MAXLENGTH) {
                        blobbuf = blob.getBytes(1, (int) blob.length());
                        s = bytesToHexString(blobbuf);
                    } else
                        s = "<Binary>";
                    return s;
                case Types.VARBINARY:
                case Types.BINARY:
                	byte[] bs = rs.getBytes(column);
                    if (rs.wasNull()) {
                        s = "<NULL>";
                        return s;
                    }
                    s = bytesToHexString(bs);
                    return s;
                case Types.VARCHAR:
                case Types.CHAR:
                	s = rs.getString(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.BOOLEAN:
                    s = "" + rs.getBoolean(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.DATE:
                    s = "" + rs.getDate(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.OTHER:
                    s = rs.getString(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.JAVA_OBJECT:
                    s = rs.getString(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.TIME:
                    s = "" + rs.getString(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.TIMESTAMP:
                    s = "" + rs.getTimestamp(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.BIT:
                case Types.TINYINT:
                    s = "" + rs.getByte(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.SMALLINT:
                    s = "" + rs.getShort(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.INTEGER:
                    s = "" + rs.getInt(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.REAL:
                    s = "" + rs.getFloat(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.FLOAT:
                case Types.DOUBLE:
                    s = "" + rs.getDouble(column);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // Metadata is fetched on the first numeric cell of each result set, and then
                    // reused.
                    if (metadata == null)
                        metadata = rs.getMetaData();
                    int scale = metadata.getScale(column);
                    // Rounds the value to the scale the metadata declares for this column.
                    s = "" + rs.getBigDecimal(column, scale);
                    if (rs.wasNull())
                        s = "<NULL>";
                    return s;
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    clob = rs.getClob(column);
                    if (rs.wasNull()) {
                        s = "<NULL>";
                        return s;
                    }
                    // Texts under 1024 characters are shown whole; longer ones show the
                    // placeholder.
                    if (clob.length() < MAXLENGTH) {
                        s = clob.getSubString(1, (int) clob.length());
                    } else
                        s = "<Long Text>";
                    return s;                
                default:
                    // Any SQL type not listed above shows as <NULL>, whatever it holds.
                    s = "<NULL>";
                    return s;
                }
        } catch (Exception e) {
            // A failed read returns what s held: null if the getter threw, or the formatted value
            // if only wasNull threw.
            return s;
        }
        s = "";
        return s;
    }
    //将bytes数组转换为十六进制字符串
    final static String bytesToHexString(byte[] bytes) {
		// null stays null, and an empty array gives an empty string without the 0x prefix.
		if(bytes==null)
			return null;
		if(bytes.length==0)
			return "";
		String hexDigits="0123456789ABCDEF";
		String ret = "";
		for(int i=0;i<bytes.length;i++){
			byte b = bytes[i];			
			// Masking after the shift drops the sign extension of negative bytes: -96 (0xA0)
			// shifts to -6, and -6 & 0x0f is 10, giving A, so {0x1F, 0xA0} yields 0x1FA0.
			int high = 0x0f&(b>>4);
			int low = 0x0f&b;
			ret+=hexDigits.charAt(high);
			ret+=hexDigits.charAt(low);
		}
		return "0x"+ret;
	}
	
	/**
	 * Maps one hex digit of either case to 0-15 and any other character to -1, which
	 * HexStringTobytes treats as invalid.
	 */
	static byte convertHex(char chr){
		byte b; 
		if(chr>='0'&&chr<='9'){
			b = (byte)(chr-48);
		}else if(chr>='a'&&chr<='f'){
			b = (byte)(chr-97+10);
		}else if(chr>='A'&&chr<='F'){
			b = (byte)(chr-65+10);
		}else
			return -1;	
		return b;
	}
	
	/**
	 * Parses hex text into at most length bytes, the reverse of bytesToHexString; an optional 0x
	 * or 0X prefix is dropped and digits past length*2 are cut off first.
	 */
	final static byte[] HexStringTobytes(String str, int length){
		if(str==null) 
			return null;
		byte[] bs = new byte[0];
		boolean flag = false;
		str = str.trim();
		if(str.indexOf("0x")==0||str.indexOf("0X")==0)
			str = str.substring(2, str.length());
		if(str.length()>length*2)
			str = str.substring(0,length*2);
		if(str.length()==0) 
			return bs;
		char[] chr = str.toCharArray();
		int len = chr.length;
		char[] bsChr;
		
		// An odd digit count gets a leading zero, so ABC parses as 0ABC into {0x0A, 0xBC}.
		if(len%2!=0){
			len++;
			bsChr = new char[len];
			bsChr[0] = '0';
			for(int i=0;i<len-1;i++){
				bsChr[i+1] = chr[i];
			}
		}else{
			bsChr = chr;
		}
		bs = new byte[len/2];
		int pos = 0;
		for(int i=0;i<bsChr.length;i+=2){
			byte bt = convertHex(bsChr[i]);
			byte bt2 = convertHex(bsChr[i+1]);
			// One invalid pair stops the parse for the whole string.
			if(bt==-1||bt2==-1){
				flag = true;
				break;
			}
			// bt*16+bt2 ranges from 0 to 255, and the cast wraps values above 127 to negative
			// bytes, so FF becomes -1.
			bs[pos++] = (byte) (bt*16+bt2);
		}
		// Non-hex input is returned as the bytes of the trimmed, prefix-stripped and truncated
		// text in the platform default charset.
		if(flag)
			bs = str.getBytes();
		return bs;
	}
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int column) {	
    	if(columnNames!=null)
    		return columnNames[column];
    	return null;
    }
    
    //修改单元格的值
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        int coltype = coltypes[columnIndex + 1];
        // Uses the same displayed-to-result-set mapping as getValueAt in edit mode, so the stored
        // JData matches the key getValueAt looks up.
        int resultSetRow = rowIndex + 1 + order(rowIndex + 1);
        // An existing edit for this cell is overwritten in place, and count stays the same.
        for (int i = 0; i < count; i++) {
            JData data = (JData) dataVec.get(i);
            if (resultSetRow == data.getRow()
                    && columnIndex + 1 == data.getColumn()) {
                data.setValue(coltype, aValue);
                return;
            }
        }
        boolean addFlag = true;
        JData data = new JData(this);
        // Inserts before the first entry with a higher row, keeping dataVec in row order; edits on
        // the same row keep the order they arrived in.
        for (int i = 0; i < count; i++) {
            if (resultSetRow < ((JData) dataVec.get(i)).getRow()) {                
                data.setRow(resultSetRow);
                data.setColumn(columnIndex + 1);
                data.setFlag(false);
                data.setValue(coltype, aValue);                
                dataVec.add(i, data);
                addFlag=false;
                break;
            }
        }
        // No higher row was found, including when the list is empty, so the edit goes at the end.
        if(addFlag){
	        data.setRow(resultSetRow);
	        data.setColumn(columnIndex + 1);
	        data.setFlag(false);
	        data.setValue(coltype, aValue);	        
	        dataVec.add(data);
        }
        count++;
        //编辑最后一行时追加一行
        if (rowIndex+1 == rowCount) {
            rowCount++;            
            this.fireTableStructureChanged();
            if(table!=null){
            	// Selects the edited row again after the structure notification and scrolls the
            	// new row into view.
            	table.setRowSelectionInterval(rowIndex, rowIndex);
            	table.scrollRectToVisible(table.getCellRect(rowIndex+1,columnIndex,false));
            }
            // The result label counts the rows without the blank trailing one.
            Object[] args = { String.valueOf(rowCount - 1),
                    String.valueOf(colcount) };
            MessageFormat form = new MessageFormat(res
                    .getString("label.QueryResult.result"));
            eas.QueryResultLabel.setText(form.format(args));
        }
        // Every edit marks the frame as having unsaved changes and enables its OK button.
        eas.okButton.setEnabled(true);
        eas.saveFlag = true;
    }

    //删除表格模型中的所有数据
    public void clearTableModel() {
        dataVec.removeAllElements();
        count = 0;
        setRow(0);
        originalRowCount = 0;
        // An empty description makes setResultSet leave zero columns, null names and a coltypes of
        // one slot.
        colinfo = new Hashtable();
        rs = null;
        setResultSet(null, colinfo);
        fireTableStructureChanged();
    }

    //计算已删除的行数
    int order(int row) {
        // Counts the deleted rows at or before a 1-based displayed row, moving row forward at each
        // one so later entries compare against the shifted position; with delRow [2,3] and row 2,
        // entry 2 counts, the run adds 3, entry 3 is then skipped, and the result is 2.
        int n = 0;
        Vector tempRow = new Vector();        
        for(int j = 0;j<delRow.size();j++){        	
	        if (row >= ((Integer) delRow.get(j)).intValue()){
	        	if(rowIsInTempRow((Integer) delRow.get(j),tempRow))
	        		continue;
	            n++;
	            row++;
	            int rr = ((Integer) delRow.get(j)).intValue();
	            int r = delRow.size();
	            // Deleted rows directly following this one are counted at once and stored in
	            // tempRow so the outer loop skips them later; r caps the run at delRow.size()
	            // steps.
	            while(r!=0&&delRow.contains(new Integer(++rr))){
	            	tempRow.add(new Integer(rr));
	            	n++;
	            	row++;
	            	r--;
	            }
	        }
        }
        return n;
    }
    //确认是否在被删除的行中
    private boolean rowIsInTempRow(int row,Vector tempRow){
    	for(int i=0;i<tempRow.size();i++){
    		if(row==((Integer)tempRow.get(i)).intValue())
    			return true;
    	}
    	return false;
    }

}
