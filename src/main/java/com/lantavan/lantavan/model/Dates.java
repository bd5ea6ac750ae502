/*
 * Entity mapped to the dates table that declares no database columns. Each instance only holds its
 * own dd/MM/yyyy SimpleDateFormat.
 */
package com.lantavan.lantavan.model;

import com.j256.ormlite.table.DatabaseTable;
import com.lantavan.lantavan.database.dao.DatesDao;

import java.io.Serializable;
import java.text.SimpleDateFormat;

@DatabaseTable(daoClass = DatesDao.class, tableName = "dates")
public class Dates implements Serializable {


    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");








    public Dates(){

    }

}
