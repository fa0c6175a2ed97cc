/*
 * Holds an entity's field-signing settings: a signer, an array of field names, a text field name,
 * and two flags for automatic verification and HMAC. Only the text field can be changed after
 * construction.
 */
package net.galnenia.thunwind.map;

public class FieldSignInfo{
    private FieldSigner signer;
    private String[] fields;
    private String textField;
    /**
     * 自动查证
     */
    private boolean autoVerify;
    private boolean hmac;

    public FieldSignInfo(FieldSigner signer, String[] fields, String textField,boolean autoVerify,boolean hmac) {
        this.signer = signer;
        this.fields = fields;
        this.textField = textField;
        this.autoVerify = autoVerify;
        this.hmac = hmac;
    }

    public FieldSigner getSigner() {
        return signer;
    }

    /**
     * The array is kept as passed in and is not copied, so callers share it with this object.
     */
    public String[] getFields() {
        return fields;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public boolean isAutoVerify() {
        return autoVerify;
    }

    public boolean isHmac() {return hmac;}
}
