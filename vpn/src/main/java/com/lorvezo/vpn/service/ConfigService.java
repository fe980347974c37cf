/*
 * Stores settings as key/value strings, either in a SQLite table named by TABLE_NAME, using a new
 * JDBC connection for each call, or in a properties file that saves itself, depending on
 * useProperties. The typed accessors all go through setString and getString. Lists are turned into
 * JSON and Serializable objects into bytes through SerializeUtil, and both are then Base64-encoded
 * into text. Longs, ints, dates and booleans are stored as plain text. getInstance builds the one
 * shared instance on first use and creates the table before handing it out.
 */
package com.lorvezo.vpn.service;

import com.alibaba.fastjson.JSON;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.PathUtil;
import com.lorvezo.vpn.utils.SerializeUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.sync.ReadWriteSynchronizer;
import org.bouncycastle.util.encoders.Base64;

@SuppressWarnings("unused")
public class ConfigService {
    /**
     * A relative SQLite path, so the database file is resolved against the process working
     * directory.
     */
    private String connectUrl = "jdbc:sqlite:config.db";
    public static final String TABLE_NAME = "config";
    
    
    /**
     * Becomes an absolute path by being prefixed with PathUtil.getRealPath() in the constructor,
     * but only in properties mode.
     */
    private String fileBased = "/MeiDaJS.dat";
    
    private FileBasedConfigurationBuilder<FileBasedConfiguration> builder;
    
    private Configuration config;
    
    private static ConfigService instance = null;
    
    /**
     * Chooses the backend: false means the SQLite table, true means the properties file. Every
     * store method checks it before touching either one.
     */
    private boolean useProperties = false;

    /**
     * In SQLite mode the constructor only loads the driver class and returns, so builder and
     * config stay null. If loading fails it is only logged, and each later getConnection throws an
     * SQLException that the calling method catches.
     */
    private ConfigService() {
        if (OSUtil.isMacOS()) {
            useProperties = false;
        }
        if (!useProperties) {
            try {
                Class.forName("org.sqlite.JDBC");
             } catch (ClassNotFoundException e) {
                 LogUtil.e(e);
             }
            return;
        }
        
        try {
            // The file is created up front so the builder has a file to load. A failure is logged
            // and setup goes on anyway.
            fileBased = PathUtil.getRealPath() + fileBased;
            File file = new File(fileBased);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            
            builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class);
            builder = builder.configure(new Parameters().fileBased().setFile(file));
            // With auto-save on, each setProperty, clearProperty or clear call is written back to
            // the file at once.
            builder.setAutoSave(true);
            
            config = builder.getConfiguration();
            config.setSynchronizer(new ReadWriteSynchronizer());
        } catch (Exception e) {
                LogUtil.e(e);
        }
    }
    
    public synchronized static ConfigService getInstance() {
        if (instance == null) {
            instance = new ConfigService();
            // createTable runs inside the synchronized getInstance, so the table exists before any
            // caller receives the instance.
            instance.createTable();
        }
        
        return instance;
    }
    
    public synchronized void createTable() {
        
            if (useProperties) {
                return;
            }
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(connectUrl);
            Statement stat = conn.createStatement();
            // "if not exists" lets this run on every start without error. ckey being the primary
            // key allows at most one row per key.
            stat.executeUpdate("create table if not exists " + TABLE_NAME + "(ckey varchar(64) primary key,content text)");
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
    
    /**
     * Rejects an empty key or a null list. The JSON is pretty-printed and turned into bytes with
     * the platform default charset, which getList also uses to decode it.
     */
    public boolean setList(String key, List<? extends Serializable> value) {
        if (StringUtil.isEmpty(key) || value == null) {
            return false;
        }
        
        String json = JSON.toJSONString(value, true);
        if (StringUtil.isEmpty(json)) {
            return false;
        }
        
        return setBytes(key, json.getBytes());
    }
    
    /**
     * Returns null for a missing key or bad Base64. Exceptions thrown by parseArray are not caught
     * here.
     */
    public <T> List<T> getList(String key, Class<T> clazz) {
        byte[] data = getBytes(key);
        if (data == null) {
            return null;
        }
        
        String json = new String(data);
        return JSON.parseArray(json, clazz);
    }
    
    public boolean setObject(String key, Serializable value) {
        if (StringUtil.isEmpty(key) || value == null) {
            return false;
        }
        
        return setBytes(key, SerializeUtil.serialize(value));
    }
    
    /**
     * A missing key and data that cannot be deserialized both give null, so a caller cannot tell
     * them apart.
     */
    public Object getObject(String key) {
        byte[] data = getBytes(key);
        if (data == null) {
            return null;
        }
        
        try {
            return SerializeUtil.deSerialize(data);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
    
    /**
     * A null or zero-length array returns false, so an empty value cannot be stored this way.
     * Base64 output is ASCII, so building the String with the default charset keeps it intact; for
     * example, 3 bytes become 4 characters.
     */
    public boolean setBytes(String key, byte[] value) {
        if (StringUtil.isEmpty(key)) {
            return false;
        }
        
        if (value == null || value.length < 1) {
            return false;
        }
        try {
            byte[] data = Base64.encode(value);
            return setString(key, new String(data));
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }
    
    /**
     * Returns null when the key is missing or the stored text is not valid Base64.
     */
    public byte[] getBytes(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        
        try {
            return Base64.decode(value);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
    
    /**
     * In SQLite mode, any existing row for the key is deleted first so that the insert cannot hit
     * the primary-key constraint. A null value is inserted as SQL NULL.
     */
    public synchronized boolean setString(String key, String value) {
        if (StringUtil.isEmpty(key)) {
            return false;
        }
        
            if (useProperties) {
                try {
                    config.setProperty(key, value);
                    return true;
                } catch (Exception e) {
                    LogUtil.e(e);
                    return false;
                }
            }
        
        boolean result = false;
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(connectUrl);
            PreparedStatement stat = conn.prepareStatement("delete from " + TABLE_NAME + " where ckey=?;");
            stat.setString(1, key);
            stat.executeUpdate();
            
            PreparedStatement prep = conn.prepareStatement("insert into " + TABLE_NAME + " values (?, ?);");
            prep.setString(1, key);
            prep.setString(2, value);
            // A batch holding just this one row.
            prep.addBatch();
            prep.executeBatch();
            result = true;
        } catch (SQLException e) {
            LogUtil.e(e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return result;
    }
    
    public String getString(String key) {
        return getString(key, null);
    }
    
    /**
     * Returns defaultValue for an empty key, a missing row or an SQL error. A row whose content is
     * NULL gives null instead of the default.
     */
    public synchronized String getString(String key, String defaultValue) {
        if (StringUtil.isEmpty(key)) {
            return defaultValue;
        }
        
            if (useProperties) {
                try {
                    return config.getString(key, defaultValue);
                } catch (Exception e) {
                    LogUtil.e(e);
                    return defaultValue;
                }
            }
        String result = defaultValue;
        Connection conn = null;
        ResultSet rs = null;
        
        try {
            conn = DriverManager.getConnection(connectUrl);
            PreparedStatement stat = conn.prepareStatement("select * from " + TABLE_NAME + " where ckey = ?;");
            stat.setString(1, key);
            rs = stat.executeQuery();
            // Only the first row is read; with ckey as the primary key there is at most one.
            while(rs.next()) {
                result = rs.getString("content");
                break;
            }
        } catch (SQLException e) {
            LogUtil.e(e);
        } finally {
            try {
               if (rs != null) {
                   rs.close();
               }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        
       return result;
    }
    
 public Date getDate(String key) {
     return getDate(key, null);
 }
 
 /**
  * Dates are stored as epoch milliseconds. Since getLong falls back to 0, any value below 1 yields
  * defaultValue, so a missing key does, and so does a stored date at or before the epoch. A stored
  * 1000 is read back as one second after the epoch.
  */
 public Date getDate(String key, Date defaultValue) {
     long value = getLong(key);
     if (value < 1) {
         return defaultValue;
     }
     
     return new Date(value);
 }
 
 public boolean setDate(String key, Date value) {
     if (value == null) {
         return false;
     }
     return setLong(key, value.getTime());
 }
 
 /**
  * Stored as decimal text, for example 42 becomes "42".
  */
 public boolean setLong(String key, long value) {
     return setString(key, String.valueOf(value));
 }
 
 public long getLong(String key) {
     return getLong(key, 0L);
 }
 
 /**
  * defaultValue is passed on to Tools.toLong as its fallback, and a missing key gives it a null
  * string.
  */
 public long getLong(String key, long defaultValue) {
     return Tools.toLong(getString(key), defaultValue);
 }
 
 public boolean setInteger(String key, int value) {
     return setString(key, String.valueOf(value));
 }
 
 public int getInteger(String key) {
     return getInteger(key, 0);
 }
 
 public int getInteger(String key, int defaultValue) {
     return Tools.toInt(getString(key), defaultValue);
 }
 
 /**
  * Stored as "1" or "0" rather than "true" or "false".
  */
 public boolean setBoolean(String key, boolean value) {
     return setString(key, value ? "1" : "0");
 }
 
 public boolean getBoolean(String key) {
     return getBoolean(key, false);
 }
 
 /**
  * A missing or empty value returns defaultValue before the text is handed to Tools.toBool.
  */
 public boolean getBoolean(String key, boolean defaultValue) {
     String value = getString(key);
     if (StringUtil.isEmpty(value)) {
         return defaultValue;
     }
     
     return Tools.toBool(value, defaultValue);
 }
 
 /**
  * Unlike setString, this does not check for an empty key. It returns true even when no row
  * matched.
  */
 public synchronized boolean remove(String key) {
     
        if (useProperties) {
         try {
            config.clearProperty(key);
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
     }
     
     boolean result = false;
     Connection conn = null;
     try {
         conn = DriverManager.getConnection(connectUrl);
         PreparedStatement stat = conn.prepareStatement("delete from " + TABLE_NAME + " where ckey=?;");
         stat.setString(1, key);
         stat.executeUpdate();
         result = true;
     } catch (SQLException e) {
         LogUtil.e(e);
     } finally {
         try {
             if (conn != null) {
                 conn.close();
             }
         } catch (Exception e) {
            LogUtil.e(e);
         }
     }
     return result;
 }
 
 /**
  * Deletes every row but keeps the table, so later writes need no createTable call.
  */
 public synchronized boolean clear() {
     
     if (useProperties) {
         try {
            config.clear();
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
     }
     
     boolean result = false;
     Connection conn = null;
     try {
         conn = DriverManager.getConnection(connectUrl);
         Statement stat = conn.createStatement();
         stat.executeUpdate("delete from " + TABLE_NAME + ";");
         result = true;
     } catch (SQLException e) {
         LogUtil.e(e);
     } finally {
         try {
             if (conn != null) {
                 conn.close();
             }
         } catch (Exception e) {
            LogUtil.e(e);
         }
     }
     return result;
 }
}
