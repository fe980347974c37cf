/*
 * Stores the profile's server lists in three SQLite tables and reads them back. The constructor
 * loads the driver and creates any missing tables, save replaces every table's rows in one
 * transaction, and each getter opens its own connection to read the rows. The web server and web
 * domain getters never return an empty list, because they fall back to a single default entry; the
 * mail server getter has no such default. Every public method is synchronized on the single
 * instance, so reads and writes never interleave.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.utils.LogUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the profile's web servers, web domains and mail servers in tables of config.db, the
 * database ConfigService uses. Before the first profile is saved the server lists come from the
 * system property vpn.server when it is set, else from Settings.Constant.WEB_SERVER / WEB_DOMAIN.
 */
public class SqliteService {

    /**
     * A relative file name, so the database file is resolved against the process's working
     * directory.
     */
    private String connectUrl = "jdbc:sqlite:config.db";

    private static SqliteService instance = null;

    /**
     * A failed driver load is only logged, and the table creation below then fails and is logged
     * as well.
     */
    private SqliteService() {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            LogUtil.e(e);
        }
        try (Connection conn = DriverManager.getConnection(connectUrl); Statement stat = conn.createStatement()) {
            // Boolean fields are stored in integer columns, written with setBoolean and read back
            // with getBoolean.
            stat.executeUpdate("create table if not exists web_server(server text, useSSL integer, httpPort integer, httpsPort integer, context text)");
            stat.executeUpdate("create table if not exists web_domain(url text, useSSL integer, httpPort integer, httpsPort integer)");
            stat.executeUpdate("create table if not exists mail_server(protocal text, host text, port integer, useSSL integer, account text, password text)");
        } catch (SQLException e) {
            LogUtil.e(e);
        }
    }

    public static synchronized SqliteService getInstance() {
        if (instance == null) {
            instance = new SqliteService();
        }
        return instance;
    }

    /**
     * Replaces each stored list by the profile's list. All three tables change in one transaction.
     */
    public synchronized boolean save(GetProfileResp profile) {
        // With auto-commit off, the deletes and inserts below are committed together, and only
        // when commit is reached.
        try (Connection conn = DriverManager.getConnection(connectUrl)) {
            conn.setAutoCommit(false);
            // The table is emptied first; an empty list in the profile leaves it empty, and the
            // getter then falls back to its default.
            PreparedStatement prep = replace(conn, "web_server", "insert into web_server values (?, ?, ?, ?, ?)");
            for (WebServer row : profile.getWebServer()) {
                prep.setString(1, row.getServer());
                prep.setBoolean(2, row.isUseSSL());
                prep.setInt(3, row.getHttpPort());
                prep.setInt(4, row.getHttpsPort());
                prep.setString(5, row.getContext());
                prep.addBatch();
            }
            prep.executeBatch();
            prep = replace(conn, "web_domain", "insert into web_domain values (?, ?, ?, ?)");
            for (WebDomain row : profile.getWebDomain()) {
                prep.setString(1, row.getUrl());
                prep.setBoolean(2, row.isUseSSL());
                prep.setInt(3, row.getHttpPort());
                prep.setInt(4, row.getHttpsPort());
                prep.addBatch();
            }
            prep.executeBatch();
            prep = replace(conn, "mail_server", "insert into mail_server values (?, ?, ?, ?, ?, ?)");
            for (MailServer row : profile.getMailServer()) {
                prep.setString(1, row.getProtocal());
                prep.setString(2, row.getHost());
                prep.setInt(3, row.getPort());
                prep.setBoolean(4, row.isUseSSL());
                prep.setString(5, row.getAccount());
                prep.setString(6, row.getPassword());
                prep.addBatch();
            }
            prep.executeBatch();
            conn.commit();
            return true;
        } catch (SQLException e) {
            LogUtil.e(e);
            return false;
        }
    }

    // Empties the table and returns the statement that inserts its new rows.
    private PreparedStatement replace(Connection conn, String table, String insert) throws SQLException {
        // The delete runs inside the caller's transaction, because the connection has auto-commit
        // turned off.
        try (Statement stat = conn.createStatement()) {
            stat.executeUpdate("delete from " + table);
        }
        return conn.prepareStatement(insert);
    }

    /**
     * Returns the stored rows in query order; on a database error or an empty table it returns one
     * default server instead.
     */
    public synchronized List<WebServer> getWebServerList() {
        List<WebServer> result = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(connectUrl); Statement stat = conn.createStatement();
             ResultSet rs = stat.executeQuery("select * from web_server")) {
            while (rs.next()) {
                WebServer row = new WebServer();
                row.setServer(rs.getString("server"));
                row.setUseSSL(rs.getBoolean("useSSL"));
                row.setHttpPort(rs.getInt("httpPort"));
                row.setHttpsPort(rs.getInt("httpsPort"));
                row.setContext(rs.getString("context"));
                result.add(row);
            }
        } catch (SQLException e) {
            LogUtil.e(e);
        }
        if (result.isEmpty()) {
            // The system property vpn.server takes precedence over the built-in default.
            result.add(new WebServer(System.getProperty("vpn.server", Settings.Constant.WEB_SERVER)));
        }
        return result;
    }

    /**
     * Same fallback as for the web servers, using the same property but a different built-in
     * default.
     */
    public synchronized List<WebDomain> getWebDomainList() {
        List<WebDomain> result = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(connectUrl); Statement stat = conn.createStatement();
             ResultSet rs = stat.executeQuery("select * from web_domain")) {
            while (rs.next()) {
                WebDomain row = new WebDomain(rs.getString("url"));
                row.setUseSSL(rs.getBoolean("useSSL"));
                row.setHttpPort(rs.getInt("httpPort"));
                row.setHttpsPort(rs.getInt("httpsPort"));
                result.add(row);
            }
        } catch (SQLException e) {
            LogUtil.e(e);
        }
        if (result.isEmpty()) {
            result.add(new WebDomain(System.getProperty("vpn.server", Settings.Constant.WEB_DOMAIN)));
        }
        return result;
    }

    /**
     * Has no default: both an empty table and a database error give an empty list.
     */
    public synchronized List<MailServer> getMailServer() {
        List<MailServer> result = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(connectUrl); Statement stat = conn.createStatement();
             ResultSet rs = stat.executeQuery("select * from mail_server")) {
            while (rs.next()) {
                MailServer row = new MailServer();
                row.setProtocal(rs.getString("protocal"));
                row.setHost(rs.getString("host"));
                row.setPort(rs.getInt("port"));
                row.setUseSSL(rs.getBoolean("useSSL"));
                row.setAccount(rs.getString("account"));
                row.setPassword(rs.getString("password"));
                result.add(row);
            }
        } catch (SQLException e) {
            LogUtil.e(e);
        }
        return result;
    }
}
