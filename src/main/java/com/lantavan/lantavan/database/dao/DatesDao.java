/*
 * ORMLite DAO for Dates keyed by Integer, adding nothing beyond the operations inherited from
 * BaseDaoImpl.
 */
package com.lantavan.lantavan.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.lantavan.lantavan.model.Dates;

import java.sql.SQLException;

public class DatesDao extends BaseDaoImpl<Dates, Integer> {
    public DatesDao(ConnectionSource connectionSource) throws SQLException{
        super(connectionSource, Dates.class);
    }
}
