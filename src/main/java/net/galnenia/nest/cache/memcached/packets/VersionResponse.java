/*
 * Response fixed to opcode 11 whose body is version text. The text is converted between the String
 * field and the inherited value bytes.
 */
package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.nest.cache.memcached.MemcachedException;

public class VersionResponse extends ResponsePacket {

    private String version;

    public VersionResponse() {
        super(11);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    protected void parse() throws MemcachedException {

        super.parse();
        // Decodes with the platform default charset, matching the getBytes call in init.
        this.version = new String(value);

    }

    @Override
    protected void init() throws MemcachedException {

        super.init();
        this.value = version.getBytes();

    }

}
