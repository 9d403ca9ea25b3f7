/*
 * Base class for one logical table kept through a JdbcDriver: each insert, update, delete, get,
 * query and expiry or update-time call passes this table's id to the driver with the key (and
 * value or time) and returns the driver's result. The constructor registers the new table with the
 * driver and stores the two checking flags, and subclasses supply the handleExpired and
 * handleUpdated callbacks.
 */
package cn.com.norverio.wapgw.utils;

import java.util.List;

/**
 * 对应数据库中一张表的抽线
 * 不同的业务逻辑建立不同的实现类
 */
public abstract class JdbcTable {
    private JdbcDriver driver;
    private int tableId;

    private boolean checkingExpired = false;
    private boolean checkingUpdated = false;

    public JdbcTable(JdbcDriver driver, int id, boolean needCheckingExpired, boolean needCheckingUpdated) {
        this.tableId = id;
        this.checkingExpired = needCheckingExpired;
        this.checkingUpdated = needCheckingUpdated;
        this.driver = driver;
        // Registration runs in this base constructor before the subclass constructor body, so
        // anything the driver reads from the table here sees subclass fields at their defaults;
        // driver must be non-null.
        this.driver.register(this);
    }

    public boolean isCheckingExpired() {
        return checkingExpired;
    }

    public boolean isCheckingUpdated() {
        return checkingUpdated;
    }

    public int getTableId() {
        return tableId;
    }

    public abstract void handleExpired(byte[] key, byte[] value, long createTimestamp);
    public abstract void handleUpdated(byte[] key, byte[] value, long createTimestamp);

    /**--不带过期时间和更新时间的操作--**/
    protected boolean insert(byte[] key, byte[] value) {
        // The two-argument forms build an Entry without an expiry time; the overloads taking
        // expiredTime pass it through.
        return driver.insert(new JdbcDriver.Entry(getTableId(), key, value));
    }

    protected boolean insert(byte[] key, byte[] value, long expiredTime) {
        return driver.insert(new JdbcDriver.Entry(getTableId(), key, value, expiredTime));
    }

    protected boolean update(byte[] key, byte[] value) {
        return driver.update(new JdbcDriver.Entry(getTableId(), key, value));
    }

    protected boolean update(byte[] key, byte[] value, long expiredTime) {
        return driver.update(new JdbcDriver.Entry(getTableId(), key, value, expiredTime));
    }

    protected boolean delete(byte[] key) {
        return driver.delete(getTableId(), key);
    }

    protected byte[] get(byte[] key) {
        JdbcDriver.Entry e = driver.get(getTableId(), key);
        // Returns null both when the driver finds no entry and when the entry's value is null.
        return null == e ? null : e.getValue();
    }

    protected List query(byte[] key) {
        return driver.query(getTableId(), key);
    }

    /**--检测过期时间的操作接口--**/
    protected boolean setExpired(byte[] key, long expiredTime) {
        return driver.setExpired(getTableId(), key, expiredTime);
    }

    /**--检测更新时间的操作接口--**/
    protected boolean setUpdated(byte[] key, long updatedTime) {
        return driver.setUpdated(getTableId(), key, updatedTime);
    }

    /**--根据键值对进行操作接口--**/
    protected boolean delete( byte[] key ,byte[] value ){
        return driver.delete( getTableId() ,key ,value);
    }

    protected boolean setExpired( byte[] key ,byte[] value ,long expiredTime ){
        return driver.setExpired( getTableId() ,key ,value ,expiredTime);
    }

    protected boolean setUpdated( byte[] key ,byte[] value ,long updatedTime ){
        return driver.setUpdated( getTableId() ,key ,value ,updatedTime);
    }
}
