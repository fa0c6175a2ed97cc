/*
 * Occurrence bounds shared by element particles: how few and how many times each may repeat.
 */
package net.galnenia.nest.ws.xsd;

public interface XsdElementBase extends XsdMember {
    /**
     *
     * @return >0表示最大值，-1表示无限
     */
    int getMaxOccurs();

    void setMaxOccurs(int maxOccurs);

    int getMinOccurs();

    void setMinOccurs(int minOccurs);
}
