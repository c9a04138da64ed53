/*
 * Keeps one embedded Derby connection and the registrations table it holds, opening both on first
 * use: every public database method except logRegistrationTable and stopDB first calls startDB,
 * which connects once and creates the table. Rows enter through insertRegistration and
 * updateRegistration. getEmailToUpload and getUserDataToUpload each pick one row still waiting for
 * an upload and under the attempt cap, and updateEmailUploaded or updateUserDataUploaded then
 * record the result, add an attempt and stamp the time. The static processing flag is shared:
 * startDB waits while it is set, and inserts and updates set it around their statement. stopDB
 * shuts Derby down and drops the connection, so the next call connects again.
 */
package Common;

import Bamboo.Config;
import Bamboo.StatusWindow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class CDatabase {

    /**
     * Prefix joined with the database name in startDB; stopDB writes its shutdown URL out in full
     * instead.
     */
    private static final String protocol = "jdbc:derby:";
    /**
     * Set by startDB once it has run its connect and create steps and cleared by stopDB; volatile
     * so every thread sees the change without a lock.
     */
    private static volatile boolean dbstarted = false;
    /**
     * Makes startDB wait in 10 ms steps while true; set by startDB during connection and by
     * insertRegistration and updateRegistration around their statement, each clearing it when
     * done.
     */
    public static volatile boolean processing = false;

    //track JDBC resources
    private static Connection conn = null;

    /**
     * Full current schema, run by startDB on first connect and by deleteDB after the drop. REGID
     * is generated by Derby, so inserts never set it, and OPTIN, both upload flags and ATTEMPTS
     * start as false or 0.
     */
    private static String createRegTable = 
            "CREATE TABLE registrations (" 
            + "REGID INT NOT NULL GENERATED ALWAYS AS IDENTITY, "
            + "CODE VARCHAR(64), EMAIL VARCHAR(128), NAME VARCHAR(128), "
            + "LASTNAME VARCHAR(128),"
            + "PHONE VARCHAR(64), POSTALCODE VARCHAR(64), OPTIN BOOLEAN DEFAULT FALSE, "
            + "EMAILUPLOADED BOOLEAN DEFAULT FALSE, USERDATAUPLOADED BOOLEAN DEFAULT FALSE, "
            + "LASTACTION TIMESTAMP, ATTEMPTS INT DEFAULT 0 )";
    
    /**
     * Brings an older registrations table up to the createRegTable schema by adding each later
     * column with its own ALTER TABLE. Each step has its own try block, so a failing ALTER, for
     * example on a column that is already there, is only logged and the remaining columns are
     * still tried. startDB runs first, so on a fresh database the table already has every column.
     */
    public static void updateDB() {
        startDB();
        
        CLog.log("Updating Database...");

        String query;
        PreparedStatement ps;  
        
        //make sure its updated to include postalcode
        try {
            query = "ALTER TABLE REGISTRATIONS ADD POSTALCODE VARCHAR(64) ";
            ps = conn.prepareStatement(query);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        
        //make sure its updated to include attempts column
        try {
            query = "ALTER TABLE REGISTRATIONS ADD ATTEMPTS INT DEFAULT 0 ";
            ps = conn.prepareStatement(query);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        
        //make sure its updated to include lastaction column
        try {
            query = "ALTER TABLE REGISTRATIONS ADD LASTACTION TIMESTAMP ";
            ps = conn.prepareStatement(query);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        
        //make sure its updated to include userdata uploaded column
        try {
            query = "ALTER TABLE REGISTRATIONS ADD USERDATAUPLOADED BOOLEAN DEFAULT FALSE ";
            ps = conn.prepareStatement(query);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        
        //make sure its updated to include emailuploaded column
        try {
            query = "ALTER TABLE REGISTRATIONS ADD EMAILUPLOADED BOOLEAN DEFAULT FALSE ";
            ps = conn.prepareStatement(query);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        
        //make sure its updated to include optin column
        try {
            query = "ALTER TABLE REGISTRATIONS ADD OPTIN BOOLEAN DEFAULT FALSE ";
            ps = conn.prepareStatement(query);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        
        //make sure its updated to include lastname column
        try {
            query = "ALTER TABLE REGISTRATIONS ADD LASTNAME VARCHAR(128) ";
            ps = conn.prepareStatement(query);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
    }
    
    /**
     * Adds a new row; REGID, both upload flags and ATTEMPTS take their column defaults, so the row
     * qualifies for both upload queries, and LASTACTION stays null. Unlike the reader methods, SQL
     * errors here are logged and then rethrown to the caller.
     */
    public static void insertRegistration(TEPReg reg) throws SQLException {
        startDB();
        
        // Set only after startDB returns; the finally block clears it even when the insert throws,
        // so a waiting startDB is never left spinning.
        processing = true;
        
        // The column order here must match the parameter indexes set below.
        String query = "INSERT INTO registrations (CODE, EMAIL, NAME, PHONE, OPTIN, POSTALCODE, LASTNAME) VALUES (?,?,?,?,?,?,?)";
        try (PreparedStatement psInsert = conn.prepareStatement(query)) {
            psInsert.setString(1, reg.code);
            psInsert.setString(2, reg.email);
            psInsert.setString(3, reg.name);
            psInsert.setString(4, reg.phone);
            psInsert.setBoolean(5, reg.optin);
            psInsert.setString(6, reg.postalcode);
            psInsert.setString(7, reg.lastname);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            // Thrown on, so the caller does not show an unsaved registration as saved.
            printSQLException(sqle);
            throw sqle;
        } finally {
            processing = false;
        }
    }
    
    //update regstration and mark that its never been uploaded
    public static void updateRegistration(TEPReg reg) throws SQLException {
        // Overwrites contact fields for the code; other callers only ever see the change through
        // getRegistration and the upload queries.
        startDB();
        
        // Same flag handling as insertRegistration: cleared in finally whether or not the update
        // succeeds.
        processing = true;
        
        // Changes every row with this code. Clearing userdatauploaded makes the row eligible
        // for getUserDataToUpload again. ATTEMPTS is not reset, so a row already at the cap
        // stays excluded. POSTALCODE is not on the update form, so it keeps its value.
        String query = "UPDATE registrations SET email = ?, name = ?, lastname = ?, phone = ?, optin = ?, userdatauploaded = ? WHERE code = ?";
        try (PreparedStatement psUpdate = conn.prepareStatement(query)) {
            psUpdate.setString(1, reg.email);
            psUpdate.setString(2, reg.name);
            psUpdate.setString(3, reg.lastname);
            psUpdate.setString(4, reg.phone);
            psUpdate.setBoolean(5, reg.optin);
            psUpdate.setBoolean(6, false);  //never been uploaded
            psUpdate.setString(7, reg.code);
            // A code with no matching row is not an error: executeUpdate returns 0 and nothing is
            // reported.
            psUpdate.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
            throw sqle;
        } finally {
            processing = false;
        }
    }
    
    /**
     * Returns the newest row for the code, highest REGID first, copied into a fresh TEPReg. When
     * nothing matches or an error is logged, that new TEPReg is returned with its fields untouched
     * rather than null, so callers check its fields. regid, attempts and the upload flags are not
     * copied.
     */
    public static TEPReg getRegistration(String code) {
        startDB();
        
        TEPReg reg = new TEPReg();
        
        String query = "SELECT * FROM registrations WHERE code = ? ORDER BY regid DESC";
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, code);
            ResultSet rs = ps.executeQuery();

            // Only the first row is read, so older rows sharing the code are ignored.
            if (rs.next()) {
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.lastname = rs.getString("lastname");
                reg.postalcode = rs.getString("postalcode");
                reg.phone = rs.getString("phone");
                reg.optin = rs.getBoolean("optin");
            }
            // An open ResultSet would keep deleteDB from dropping the table.
            rs.close();
        } catch (SQLException sqle) {
            printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);

        }

        return reg;
    }
    
    /**
     * Picks one row whose email is not yet uploaded and whose ATTEMPTS is below
     * Config.HTTP_UPLOADATTEMPTS, most recently touched first. Example: with the cap at 3, a row
     * at ATTEMPTS 2 is returned but one at 3 is never picked again unless its counter changes.
     * With no match the TEPReg comes back unfilled; regid is copied so the result can go to
     * updateEmailUploaded.
     */
    public static TEPReg getEmailToUpload() {
        startDB();
        
        TEPReg reg = new TEPReg();
        
        // Derby sorts nulls as higher than any value, so with DESC rows whose LASTACTION is still
        // null, never tried, come first.
        String query = "SELECT * FROM registrations WHERE emailuploaded = ? AND attempts < ? ORDER BY lastaction DESC";
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setBoolean(1, false);
            ps.setInt(2, Config.HTTP_UPLOADATTEMPTS);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                // These two reader methods are the ones that copy regid and attempts, which the
                // upload update methods need.
                reg.regid = rs.getInt("regid");
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.phone = rs.getString("phone");
                reg.attempts = rs.getInt("attempts");
                reg.optin = rs.getBoolean("optin");
            }
            rs.close();
        } catch (SQLException sqle) {
            printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }

        return reg;
    }
    
    /**
     * Same selection, ordering and empty result as getEmailToUpload but on the user-data flag; it
     * also copies lastname and postalcode.
     */
    public static TEPReg getUserDataToUpload() {
        startDB();
        
        TEPReg reg = new TEPReg();
        
        String query = "SELECT * FROM registrations WHERE userdatauploaded = ? AND attempts < ? ORDER BY lastaction DESC";
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setBoolean(1, false);
            ps.setInt(2, Config.HTTP_UPLOADATTEMPTS);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                reg.regid = rs.getInt("regid");
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.lastname = rs.getString("lastname");
                reg.phone = rs.getString("phone");
                reg.postalcode = rs.getString("postalcode");
                reg.attempts = rs.getInt("attempts");
                reg.optin = rs.getBoolean("optin");
            }
            rs.close();
        } catch (SQLException sqle) {
            printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }

        return reg;
    }
    
    /**
     * Records the result of an email upload try for the row with this regid.
     */
    public static void updateEmailUploaded(int regid, boolean uploaded) {
        updateUploadedRegistration(regid, uploaded, "emailuploaded");
    }
    
    /**
     * Records the result of a user-data upload try for the row with this regid.
     */
    public static void updateUserDataUploaded(int regid, boolean uploaded) {
        updateUploadedRegistration(regid, uploaded, "userdatauploaded");
    }
    
    //update attmepts and current datetime
    public static void updateUploadedRegistration(int regid, boolean uploaded, String field) {
        startDB();
        
        String query = "UPDATE registrations SET " + field + " = ?, attempts = attempts + 1, lastaction = CURRENT_TIMESTAMP WHERE REGID = ?";
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setBoolean(1, uploaded);
            ps.setInt(2, regid);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }
    }
    
    /**
     * Logs every row as comma-separated lines, newest first, under a header line. It uses conn
     * without calling startDB, so another database call must have opened the connection first.
     */
    public static void logRegistrationTable() {
        try {
            Statement s = conn.createStatement();

            String query = "SELECT * FROM registrations ORDER BY regid DESC";
            ResultSet rs = s.executeQuery(query);

            CLog.log("Registration Table Data Dump:");

            //Header
            String w = "REGID,CODE,EMAIL,NAME,LASTNAME,PHONE,POSTALCODE,OPTIN,EMAILUPLOADED,USERDATAUPLOADED,LASTACTION,ATTEMPTS";
            // Rows end in CRLF; null columns appear as the word null through string concatenation.
            w += "\r\n";
            
            //Each Row
            while (rs.next()) {
                 w += rs.getInt("REGID");
                 w += ",";
                 w += rs.getString("code");
                 w += ",";
                 w += rs.getString("email");
                 w += ",";
                 w += rs.getString("name");
                 w += ",";
                 w += rs.getString("lastname");
                 w += ",";
                 w += rs.getString("phone");
                 w += ",";
                 w += rs.getString("postalcode");
                 w += ",";
                 w += ((rs.getBoolean("optin") == true) ? "true" : "false");
                 w += ",";
                 w += ((rs.getBoolean("emailuploaded") == true) ? "true" : "false");
                 w += ",";
                 w += ((rs.getBoolean("userdatauploaded") == true) ? "true" : "false");
                 w += ",";
                 w += rs.getTimestamp("lastaction");
                 w += ",";
                 w += rs.getInt("attempts");
                 w += "\r\n";
            }
            rs.close();
            
            CLog.log(w);
        } catch (SQLException sqle) {
            printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
    }
    
    /**
     * Opens the connection and creates the table once per start; later calls return at the
     * dbstarted check after waiting out processing. With ;create=true Derby creates BambooDB when
     * it is absent. SQL errors whose code is 30000 are not logged, all others are.
     */
    private static void startDB() {

        // Set before any connection, since Derby reads derby.system.home when it boots to place
        // the database under Config.DEFAULT_DATABASE_DIR.
        System.setProperty("derby.system.home", Config.DEFAULT_DATABASE_DIR);
        
        // Polls every 10 ms; an interrupt is only logged and the wait continues.
        while (processing == true) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                 CLog.passiveLog(ex.getMessage());
            }
        }
        
        if (dbstarted == true) {
            return;
        }
        // Held through connect and table creation so inserts, updates and other startDB calls
        // wait.
        processing = true;
       
        CLog.log("Starting database...");
        
        try {
            Properties props = new Properties(); // connection properties
            props.put("user", "user1");
            props.put("password", "user1");
            String dbName = "BambooDB";

            conn = DriverManager.getConnection(protocol + dbName + ";create=true", props);

            CLog.log("Connected to and created database " + dbName);
            // With auto-commit on, each statement in this class commits by itself; there are no
            // explicit transactions.
            conn.setAutoCommit(true);

            Statement s1 = conn.createStatement();

            // CREATE REGISTRATIONS TABLE
            s1.execute(createRegTable);
            CLog.log("Created table registrations");
           
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() != 30000) {
                printSQLException(sqle);
            }
        }
        
        processing = false;
        dbstarted = true;
        
    }
    
    /**
     * Empties the registrations table by dropping it and running createRegTable again, which also
     * restarts the REGID identity. If the DROP throws, the CREATE is skipped; the deleted message
     * is logged either way.
     */
    public static void deleteDB() {
        CLog.log("Deleting Database...");
                
        startDB();
       
        try {
            Statement s = conn.createStatement();

            String query = "DROP TABLE REGISTRATIONS";
            s.execute(query);
            
            s.execute(createRegTable);
            
        } catch (SQLException sqle) {
            printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        
        CLog.log("Database Deleted!");
    }

    /**
     * Shuts down the whole embedded Derby system and closes conn. Derby reports a normal shutdown
     * by throwing, so the check below tells that apart from a failure. Afterwards dbstarted is
     * false, so the next database call runs the full startDB connect and create again.
     */
    public static void stopDB() {

        if (dbstarted == false) {
            return;
        }
        
        try {
            
            try {
                // the shutdown=true attribute shuts down Derby
                DriverManager.getConnection("jdbc:derby:;shutdown=true");

            } catch (SQLException se) {
                if ((se.getErrorCode() == 50000) && ("XJ015".equals(se.getSQLState()))) {
                    // we got the expected exception
                    CLog.log("Derby shut down normally");
                } else {
                    // if the error code or SQLState is different, we have
                    // an unexpected exception (shutdown failed)
                    CLog.log("Derby did not shut down normally");
                    printSQLException(se);
                }
            }
            
        } finally {
            
            // release all open resources
            try {
                // Nulled so a later startDB opens a new connection instead of using the closed
                // one.
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (SQLException sqle) {
                printSQLException(sqle);
            }
        }
        
        dbstarted = false;
    }
    
    /**
     * Walks the getNextException chain, logging state, code, message and stack trace for each; a
     * null argument logs nothing.
     */
    private static void printSQLException(SQLException e) {
        while (e != null) {
            CLog.log("\n----- SQLException -----");
            CLog.log("  SQL State:  " + e.getSQLState());
            CLog.log("  Error Code: " + e.getErrorCode());
            CLog.log("  Message:    " + e.getMessage());
            
            CLog.logStackTrace(e);

            e = e.getNextException();
        }
    }
}
