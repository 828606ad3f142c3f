/*
 * Request body that sends a string as UTF-8, with the Content-type that StringEntity sets replaced
 * by application/json; charset=utf-8.
 */
package com.ralnevan.ww.android.network.util;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class JsonEntity extends StringEntity {

    public JsonEntity(String data) throws UnsupportedEncodingException {
        super(data, "UTF-8");
        contentType = new BasicHeader("Content-type", "application/json; charset=utf-8");
    }

}
