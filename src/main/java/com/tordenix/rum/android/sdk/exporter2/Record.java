/*
 * Plain holder for one item's name, value, detail, type, code, message.
 */
package com.tordenix.rum.android.sdk.exporter2;

public class Record {

    public String name;

    public String value;

    public String detail;

    public String type;

    public Integer code;

    public String message;
}
