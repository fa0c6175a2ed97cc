/*
 * Creates ElasticSearchFullTextEngine instances from bean-style settings. server and log are
 * passed to the engine constructor, and maxShards is applied to each engine only when it is
 * positive.
 */
package net.galnenia.thunwind.fulltext;

import net.galnenia.commons.util.ObjectFactory;

public class ElasticSearchFullTextEngineFactory implements ObjectFactory<FullTextEngine> {

    private String server;
    private boolean log;
    /**
     * -1 keeps the engine's default cap of 50. create ignores any value of zero or less.
     */
    private int maxShards=-1;

    public ElasticSearchFullTextEngineFactory(){

    }

    public ElasticSearchFullTextEngineFactory(String server, boolean log) {
        this.server = server;
        this.log = log;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public boolean isLog() {
        return log;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public int getMaxShards() {
        return maxShards;
    }

    public void setMaxShards(int maxShards) {
        this.maxShards = maxShards;
    }

    @Override
    public FullTextEngine create() throws Exception {
        // Each call builds a new engine with its own client.
        ElasticSearchFullTextEngine engine = new ElasticSearchFullTextEngine(server,log);
        if(maxShards>0){
            engine.setMaxShards(maxShards);
        }
        return engine;
    }
}
