package net.galnenia.nest.ws.xsd;

/**
 * Simple type whose values may be of any of its member types; the members are kept as the raw
 * names from the memberTypes attribute.
 */
public class UnionType extends AbstractXsdType {

    private String[] memberTypes;

    /**
     * Returns the stored array itself, not a copy, so changes by callers show here too.
     */
    public String[] getMemberTypes() {
        return memberTypes;
    }

    public void setMemberTypes(String[] memberTypes) {
        this.memberTypes = memberTypes;
    }
}
