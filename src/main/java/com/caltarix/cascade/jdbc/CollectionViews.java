package com.caltarix.cascade.jdbc;

import com.caltarix.cascade.CascadeException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Loads view names from a database table into two lookup maps, one for objective views and one for
 * subjective views. A connection is held only while retrieveCollectionViews runs.
 */
public class CollectionViews {
	private Connection connection;
	// this makes it easier to compare if  strings are valid/defined
	private HashMap objectiveViews= new HashMap();
	private HashMap subjectiveViews = new HashMap();
	
	//default values, the connection settings can be changed through the constructor
	private String driver = "oracle.jdbc.driver.OracleDriver";
	private String databaseURL = "jdbc:oracle:thin:@dbhost.example:1538:orcl";
	private String username = "app_user";
	private String password = "CHANGE_ME";
	private String objectiveSectionStatement = "select view_name, view_type, collection_name from nview.collection_views where view_type = 'objective'";
	private String subjectiveSectionStatement = "select view_name, view_type, collection_name from nview.collection_views where view_type = 'subjective'";
	private String viewNameColumn = "view_name";
	private String viewTypeColumn = "view_type";
	public CollectionViews() throws ClassNotFoundException, IllegalAccessException, CascadeException, SQLException, InstantiationException{
		// The constructors only load and register the driver. No connection is opened until
		// retrieveCollectionViews is called.
		initialize();
	}
	
	public CollectionViews(String driver, String databaseURL, String username,String password) throws SQLException, ClassNotFoundException, IllegalAccessException, CascadeException, InstantiationException{
		this.driver=driver;
		this.databaseURL=databaseURL;
		this.username=username;
		this.password=password;		
		initialize();
	}
	
	private synchronized void initialize() throws IllegalAccessException, ClassNotFoundException, SQLException, InstantiationException, CascadeException{
		initJDBC();		
	}
	
	private synchronized void initJDBC()throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException{
		// JDBC Init. Start
		try
		{
			//Load the JDBC driver.
			Driver driver = (Driver) Class.forName(this.driver).newInstance();
			// Every instance registers another driver instance with DriverManager.
			DriverManager.registerDriver(driver);
		}
		catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw cnfe;
		}
		catch(InstantiationException inste) {
			inste.printStackTrace();
			throw inste;
		}
		catch (IllegalAccessException ille) {
			ille.printStackTrace();
			throw ille;
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
		//JDBC Init. Finish
	}
	
	private synchronized void connect() throws SQLException{
			try {
				connection = DriverManager.getConnection(databaseURL, username, password);
			}
			catch(SQLException sqle)
			{
				sqle.printStackTrace();
				throw sqle;				
			}
			try {
				// With auto-commit off, both selects run in one transaction, which the commit in
				// retrieveCollectionViews ends.
				connection.setAutoCommit(false);
			}				
			catch(SQLException sqle)
			{
				sqle.printStackTrace();
				throw sqle;				
			}
	}	
	
	private synchronized void disconnect() throws SQLException{
	
		try {
			if(connection != null)
				connection.close();
			connection = null;
		}
		catch (SQLException sqle) {
			sqle.printStackTrace();
			throw sqle;			
		}
	}
	
	private boolean isConnected() throws SQLException{
		try {
			// True only when a connection object exists and the driver reports it open.
			return (connection != null) && (!connection.isClosed());
		}
		catch (SQLException sqle) {
			sqle.printStackTrace();
			throw sqle;			
		}
	}
	
	/**
	 * Retrieves all the objective and subjective collection views defined in the nview.collection_views table.
	 * Repeated calls to this method will lose all previously retrieved collection views and
	 * replace them with the newly retrieved ones.
	 * use isValidObjectiveView(String viewName) and isValidSubjectiveView(String viewName)
	 *  to check.
	 * @throws CascadeException
	 * @throws SQLException
	 */	
	public void retrieveCollectionViews() throws CascadeException, SQLException{
		// Each call opens a new connection, and disconnect closes it after each retrieval attempt.
		connect();
		try {
			// Both maps are cleared before querying, so a failed query leaves them empty or partly
			// filled, never holding the previous results.
			objectiveViews.clear();
			subjectiveViews.clear();
			if (!isConnected()) {
				throw new CascadeException("Cannot use retrieveCollectionViews() w/o connecting to database.");
			}
			PreparedStatement selectStatement = this.connection.prepareStatement(this.objectiveSectionStatement);
			ResultSet rs=selectStatement.executeQuery();
			while (rs.next()){
				// Columns are read by name, so a replacement select statement must return columns
				// matching viewNameColumn and viewTypeColumn.
				this.objectiveViews.put(rs.getString(this.viewNameColumn ),rs.getString(this.viewTypeColumn));
			}
			selectStatement = this.connection.prepareStatement(this.subjectiveSectionStatement);
			rs=selectStatement.executeQuery();
			while (rs.next()){
				this.subjectiveViews.put(rs.getString(this.viewNameColumn ),rs.getString(this.viewTypeColumn));
			}
			rs.close();
			selectStatement.close();
			this.connection.commit();
		}
		catch (SQLException e){
			e.printStackTrace();
			throw e;
		}
		finally {
			disconnect();
		}
	}
	
	/**
	 * @param viewName
	 * @return	True if the view name is valid and retrieved by retrieveCollectionViews() 
	 */
	public boolean isValidObjectiveView(String viewName) {
		return objectiveViews.containsKey(viewName);
	}
	
	
	/**
	 * @param viewName
	 * @return True if the view name is valid and retrieved by retrieveCollectionViews() 
	 */
	public boolean isValidSubjectiveView(String viewName) {
		return subjectiveViews.containsKey(viewName);
	}
	
	
	/**
	 * Sets the query used to retrieve the objective views.
	 * Call this prior to retrieveCollectionViews()
	 * @param objectiveSectionStatement
	 */
	public void setObjectiveSelectionStatement(String objectiveSectionStatement) {
		// The statement runs unchanged with no parameters bound, and it must still return the
		// configured name and type columns.
		this.objectiveSectionStatement = objectiveSectionStatement;
	}
	/**
	 * Sets the query used to retrieve the subjective views.
	 * Call this prior to retrieveCollectionViews()
	 * @param subjectiveSectionStatement
	 */
	public void setSubjectiveSelectionStatement(String subjectiveSectionStatement) {
		this.subjectiveSectionStatement = subjectiveSectionStatement;
	}
	/**
	 * For use if you know the name of the column and do not desire to re-write any
	 * expected API 
	 */
	public void setViewNameColumn(String viewNameColumn) {
		this.viewNameColumn=viewNameColumn;
	}
	
	/**
	 * for use if you know the name of the viewType column and may have configured setObjectiveSelectionStatement()
	 * or setSubjectiveSelectionStatement() otherwise differently from default
	 * @param viewTypeColumn
	 */
	public void setViewTypeColumn(String viewTypeColumn) {
		this.viewTypeColumn=viewTypeColumn;
	}
}
