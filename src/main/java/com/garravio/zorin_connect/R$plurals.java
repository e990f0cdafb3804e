/*
 * Holds eight non-final static int identifiers for quantity strings covering incoming, outgoing,
 * received and sent file messages. Two of them are failure titles, one for received files and one
 * for sending.
 */
package com.garravio.zorin_connect;

public abstract class R$plurals {
    public static int incoming_file_title = 2131820544;
    public static int incoming_files_text = 2131820545;
    public static int outgoing_file_title = 2131820547;
    public static int outgoing_files_text = 2131820548;
    public static int received_files_fail_title = 2131820549;
    public static int received_files_title = 2131820550;
    public static int send_files_fail_title = 2131820551;
    public static int sent_files_title = 2131820552;
}
