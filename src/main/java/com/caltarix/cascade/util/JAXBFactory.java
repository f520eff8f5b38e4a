package com.caltarix.cascade.util;

import com.caltarix.cascade.util.accesor.ColumnType;
import com.caltarix.cascade.util.accesor.RowType;
import com.caltarix.cascade.util.accesor.Tables;
import com.caltarix.cascade.util.accesor.TablesType;
import com.caltarix.cascade.util.accesor.impl.ColumnTypeImpl;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * JAXBFactory constructs Java Object based on and XML file by JAXB
 */
public class JAXBFactory {

	/**
	 * The tables of this instance's file.
	 */
	private Tables collection;
	
	/**
	 * Read an XML file and construct Collection Object.
	 * 
	 * @param uri
	 * @throws JAXBException
	 */
	public JAXBFactory(String uri) throws JAXBException {
		try {
			JAXBContext jc = JAXBContext
					.newInstance("com.caltarix.cascade.util.accesor");

			Unmarshaller unmarshaller = jc.createUnmarshaller();

			// A file that does not match the bound schema fails here.
			unmarshaller.setValidating(true);

			collection = (Tables) unmarshaller.unmarshal(new File(uri));
		}

		catch (Exception e) {
			throw new JAXBException(e);
		}
	}

	/**
	 * Get TransferObject by matched key value and table name
	 * 
	 * @param key -
	 *            rowKey value
	 * @param Table -
	 *            Table Name
	 * @return TransferObjectImpl
	 */
	public TransferObjectImpl findByKey(String key, String Table) {

		// Searches only the first table whose name matches Table, ignoring case. The first row
		// there whose key matches becomes the single result. No match gives an empty result.
		TransferObjectImpl thisTransferObjectImpl = new TransferObjectImpl();
		List tableList = collection.getTable();

		for (int i = 0; i < tableList.size(); i++) {
			TablesType.TableType thisTable = (TablesType.TableType) tableList
					.get(i);
			if (!thisTable.getTableName().equalsIgnoreCase(Table))
				continue;
			List rowList = thisTable.getRow();

			for (int j = 0; j < rowList.size(); j++) {
				RowType thisRow = (RowType) rowList.get(j);

				if (!thisRow.getRowKey().equalsIgnoreCase(key))
					continue;
				else {
					TransferObjectImpl.RowObject row = (TransferObjectImpl.RowObject) thisTransferObjectImpl
							.createRowObject(thisRow.getRowKey());
					List columnList = thisRow.getColumns();
					for (int k = 0; k < columnList.size(); k++) {
						ColumnType thisColumn = (ColumnType) columnList.get(k);
						row.addColumn(thisColumn.getName(), thisColumn
								.getValue());
					}
					thisTransferObjectImpl.addRowObject(row);
					return thisTransferObjectImpl;
				}

			}
			// Reached when the matching table has no matching row. Later tables with the same name
			// are not searched.
			return thisTransferObjectImpl;
		}
		return thisTransferObjectImpl;
	}
	/**
	 * Get TransferObject which has Specific column name and Value.
	 * 
	 * @param key List of ColumnName
	 * @param value The Value for matching any one of those Column.
	 * @return TransferObject - All rows Found that contains the value in the One of the Specific Columns.
	 */
	public TransferObjectImpl findByFirstMatchedColumn(List key, String value) {
		// Adds every row, from any table, that has a column whose name is in key and whose value
		// equals value, ignoring case. The break keeps each row to one entry. Rows are added as
		// the bound objects, not copied into RowObjects.
		TransferObjectImpl thisTransferObjectImpl = new TransferObjectImpl();
		List tableList = collection.getTable();

		for (int i = 0; i < tableList.size(); i++) {
			TablesType.TableType thisTable = (TablesType.TableType) tableList
					.get(i);

			List rowList = thisTable.getRow();

			for (int j = 0; j < rowList.size(); j++) {
				RowType thisRow = (RowType) rowList.get(j);
				List columns = thisRow.getColumns();
				for (int k = 0; k < columns.size(); k++) {
					// The cast requires each column to be a ColumnTypeImpl.
					ColumnTypeImpl thisColumn = (ColumnTypeImpl) columns
							.get(k);
					if(thisColumn.getValue().equalsIgnoreCase(value) && key.contains(thisColumn.getName())){
						thisTransferObjectImpl.addRowObject(thisRow);
						break;
					}

				}

			}

		}
		return thisTransferObjectImpl;
	}
	/**
	 * Get TransferObject by matched Value in Any Column in TransferFile.
	 * 
	 * @param key ColumnValue
	 * @return TransferObject Object
	 */
	public TransferObjectImpl findByMatchedColumnValue(String key) {
		// This is findByFirstMatchedColumn without the name filter: every row holding key in any
		// column.
		TransferObjectImpl thisTransferObjectImpl = new TransferObjectImpl();
		List tableList = collection.getTable();

		for (int i = 0; i < tableList.size(); i++) {
			TablesType.TableType thisTable = (TablesType.TableType) tableList
					.get(i);

			List rowList = thisTable.getRow();

			for (int j = 0; j < rowList.size(); j++) {
				RowType thisRow = (RowType) rowList.get(j);
				List columns = thisRow.getColumns();
				for (int k = 0; k < columns.size(); k++) {
					ColumnTypeImpl thisColumn = (ColumnTypeImpl) columns
							.get(k);
					if(thisColumn.getValue().equalsIgnoreCase(key)){
						thisTransferObjectImpl.addRowObject(thisRow);
						break;
					}

				}

			}

		}
		return thisTransferObjectImpl;
	}
	/**
	 * Get TransferObject by firstmatched Value in Any Column in TransferFile.
	 * 
	 * @param key ColumnValue
	 * @return TransferObject Object
	 */
	public TransferObjectImpl findByFirstMatchedColumnValue(String key) {
		// Stops at the first row, in table then row order, that holds key in any column, so the
		// result has at most one row.
		TransferObjectImpl thisTransferObjectImpl = new TransferObjectImpl();
		List tableList = collection.getTable();

		for (int i = 0; i < tableList.size(); i++) {
			TablesType.TableType thisTable = (TablesType.TableType) tableList
					.get(i);

			List rowList = thisTable.getRow();

			for (int j = 0; j < rowList.size(); j++) {
				RowType thisRow = (RowType) rowList.get(j);
				List columns = thisRow.getColumns();
				for (int k = 0; k < columns.size(); k++) {
					ColumnTypeImpl thisColumn = (ColumnTypeImpl) columns
							.get(k);
					if(thisColumn.getValue().equalsIgnoreCase(key)){
						thisTransferObjectImpl.addRowObject(thisRow);
						return thisTransferObjectImpl;
					}

				}

			}

		}
		return thisTransferObjectImpl;
	}
	
	/**
	 * Get TransferObject by Key value only
	 * 
	 * @param key -
	 *            rowKey value
	 * @return TransferObjectImpl
	 */
	public TransferObjectImpl findByKey(String key) {

		// Takes the first row with a matching key from each table, so the result can hold one row
		// per table.
		TransferObjectImpl thisTransferObjectImpl = new TransferObjectImpl();
		List tableList = collection.getTable();

		for (int i = 0; i < tableList.size(); i++) {
			TablesType.TableType thisTable = (TablesType.TableType) tableList
					.get(i);

			List rowList = thisTable.getRow();

			for (int j = 0; j < rowList.size(); j++) {
				RowType thisRow = (RowType) rowList.get(j);

				if (!thisRow.getRowKey().equalsIgnoreCase(key))
					continue;
				else {
					TransferObjectImpl.RowObject row = (TransferObjectImpl.RowObject) thisTransferObjectImpl
							.createRowObject(thisRow.getRowKey());
					List columnList = thisRow.getColumns();
					for (int k = 0; k < columnList.size(); k++) {
						ColumnType thisColumn = (ColumnType) columnList.get(k);
						row.addColumn(thisColumn.getName(), thisColumn
								.getValue());
					}
					thisTransferObjectImpl.addRowObject(row);
					break;
				}

			}

		}
		return thisTransferObjectImpl;
	}

	/**
	 * Get TransferObject by matched normalized key value and table name
	 * 
	 * @param key -
	 *            rowKey value
	 * @param Table -
	 *            Table Name
	 * @return TransferObjectImpl
	 */
	public TransferObjectImpl findByKeyNormalized(String key, String Table) {

		// Works like findByKey(String, String), but table names and keys are compared with all
		// whitespace removed. Example: "Order Table" matches "ordertable". The row object keeps
		// the key as stored.
		TransferObjectImpl thisTransferObjectImpl = new TransferObjectImpl();
		List tableList = collection.getTable();

		for (int i = 0; i < tableList.size(); i++) {
			TablesType.TableType thisTable = (TablesType.TableType) tableList
					.get(i);
			if (!Normalizer(thisTable.getTableName()).equalsIgnoreCase(
					Normalizer(Table)))
				continue;
			List rowList = thisTable.getRow();

			for (int j = 0; j < rowList.size(); j++) {
				RowType thisRow = (RowType) rowList.get(j);

				if (!Normalizer(thisRow.getRowKey()).equalsIgnoreCase(
						Normalizer(key)))
					continue;
				else {
					TransferObjectImpl.RowObject row = (TransferObjectImpl.RowObject) thisTransferObjectImpl
							.createRowObject(thisRow.getRowKey());
					List columnList = thisRow.getColumns();
					for (int k = 0; k < columnList.size(); k++) {
						ColumnType thisColumn = (ColumnType) columnList.get(k);
						row.addColumn(thisColumn.getName(), thisColumn
								.getValue());
					}
					thisTransferObjectImpl.addRowObject(row);
					return thisTransferObjectImpl;
				}

			}
			return thisTransferObjectImpl;
		}
		return thisTransferObjectImpl;
	}

	/**
	 * Get TransferObject by matched normalized key value
	 * 
	 * @param key -
	 *            rowKey value
	 * @return TransferObjectImpl
	 */
	public TransferObjectImpl findByKeyNormalized(String key) {

		// Whitespace-insensitive form of findByKey(String), with at most one row per table.
		TransferObjectImpl thisTransferObjectImpl = new TransferObjectImpl();
		List tableList = collection.getTable();

		for (int i = 0; i < tableList.size(); i++) {
			TablesType.TableType thisTable = (TablesType.TableType) tableList
					.get(i);

			List rowList = thisTable.getRow();

			for (int j = 0; j < rowList.size(); j++) {
				RowType thisRow = (RowType) rowList.get(j);

				if (!Normalizer(thisRow.getRowKey()).equalsIgnoreCase(
						Normalizer(key)))
					continue;
				else {
					TransferObjectImpl.RowObject row = (TransferObjectImpl.RowObject) thisTransferObjectImpl
							.createRowObject(thisRow.getRowKey());
					List columnList = thisRow.getColumns();
					for (int k = 0; k < columnList.size(); k++) {
						ColumnType thisColumn = (ColumnType) columnList.get(k);
						row.addColumn(thisColumn.getName(), thisColumn
								.getValue());
					}
					thisTransferObjectImpl.addRowObject(row);
					break;
				}

			}

		}
		return thisTransferObjectImpl;
	}

	/**
	 * Replace white spaces in the String
	 * 
	 * @param content
	 * @return Normalized String
	 */
	private String Normalizer(String content) {

		// \s* also matches empty strings, which are replaced with nothing, so only whitespace is
		// removed. Example: " a b " becomes "ab". Only ASCII whitespace counts, and null content
		// throws NullPointerException.
		String patternStr = "\\s*";
		String replacementStr = "";

		// Compile regular expression
		Pattern pattern = Pattern.compile(patternStr);

		// Replace all occurrences of pattern in input
		Matcher matcher = pattern.matcher(content);

		return matcher.replaceAll(replacementStr);

	}
}
