package org.welratia.dto;

/**
 * Quality remarks
 */
public class QualityRemark {
    /** remark date  */
    public long date;

    /** user name */
    public String user;

    /** remark in free text */
    public String remark;

    /** file id reference */
    public String file_id;

    /** file name */
    public String file_name;

    /** file mime  */
    public String mime;

    /** file binary data */
    public byte[] data;
}
