/*
 * Creates caches backed by one lazily built Ehcache CacheManager. attach records the names of
 * Cache beans in the comma-separated caches list, which createConfig later uses to build RMI peer
 * URLs. The first newInstance call builds the manager. createConfig returns either null, in which
 * case the shared CacheManager singleton is used, or an XML configuration read from the config
 * path or from the bundled ehcache.xml, with ${hostName}, ${port} and the rmiUrls value filled in.
 * createManager also sets the java.rmi.server.hostname system property. Setters and attach must
 * run before that first call, because the manager is built only once.
 */
package net.galnenia.nest.cache;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.UtilRuntimeException;
import net.galnenia.nest.AttachableBeanFactory;
import net.galnenia.nest.BeanContainer;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.FactoryConfiguration;

public class EhcacheCacheFactory extends AbstractCacheFactory implements AttachableBeanFactory {

    /**
     * Matches an rmiUrls=value property with a comma or quote on each side. The value itself
     * cannot contain a comma or a quote.
     */
    private static final Pattern RMIURLS_PATTERN = Pattern.compile("[,\"'](\\s)*rmiUrls(\\s)*=(\\s)*([^,\"'])*[,\"'](\\s)*");

    private CacheManager manager;

    private String config;

    private String hostName;

    /**
     * Only values above zero count as set. A value of 0 or less leaves ${port} unreplaced and,
     * without a config file, disables the generated configuration.
     */
    private int port;

    private String servers;

    /**
     * Comma-separated cache names, filled by setCaches and by attach.
     */
    private String caches;

    public EhcacheCacheFactory(CacheManager manager) {
        this.manager = manager;
    }

    public EhcacheCacheFactory() {
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }

    public String getCaches() {
        return caches;
    }

    public synchronized void setCaches(String caches) {
        this.caches = caches;
    }

    /**
     * Adds name only for Cache beans, and only once: with caches "a,b", attaching "b" changes
     * nothing and attaching "c" gives "a,b,c". It is synchronized together with setCaches, so
     * concurrent updates to the list do not overwrite each other.
     */
    @Override
    public synchronized void attach(Class<?> c, String name) {
        if (c == Cache.class) {
            if (caches == null) {
                caches = name;
            } else if (!CollectionUtils.contains(caches.split(","), name)) {
                caches += "," + name;
            }
        }
    }

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        CacheManager manager = getManager();
        net.sf.ehcache.Cache cache = manager.getCache(name);
        // An unknown name gets a new cache built from the manager's default cache settings.
        if (cache == null) {
            manager.addCache(name);
            cache = manager.getCache(name);
        }
        return new EhcacheCache(cache);
    }

    /**
     * Synchronized so that concurrent first calls build a single manager. An IOException from
     * reading the configuration is rethrown unchecked.
     */
    private synchronized CacheManager getManager() {
        if (manager == null) {
            try {
                manager = createManager();
            } catch (IOException ex) {
                throw new UtilRuntimeException(ex);
            }
        }
        return manager;
    }

    private CacheManager createManager() throws IOException {
        CacheManager manager;
        InputStream config = createConfig();
        if (config != null) {
            try {
                manager = new CacheManager(config);
            } finally {
                IOUtils.close(config);
            }
        } else {
            // Without a generated configuration, the process-wide CacheManager singleton is
            // shared.
            manager = CacheManager.getInstance();
        }
        String hostName = this.hostName;
        if (StringUtils.isEmpty(hostName)) {
            // take the RMI host name from the first RMI peer listener configuration
            for (final FactoryConfiguration configuration : (List<FactoryConfiguration>) manager.getConfiguration().getCacheManagerPeerListenerFactoryConfigurations()) {
                // Only the first RMI listener configuration is read; the method returns after it
                // whether or not that configuration names a host.
                if ("net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory".equals(configuration.getFullyQualifiedClassPath())) {
                    if (configuration.getProperties() != null) {
                        // The separator is passed to split, which treats it as a regular
                        // expression.
                        String separator = configuration.getPropertySeparator();
                        if (separator == null) {
                            separator = ",";
                        }
                        for (String s : configuration.getProperties().split(separator)) {
                            s = s.trim();
                            String[] ss = s.split("=");
                            // For example, the part "hostName = node1" sets the host to node1.
                            if (ss.length > 1 && "hostName".equals(ss[0].trim())) {
                                hostName = ss[1].trim();
                                System.setProperty("java.rmi.server.hostname", hostName);
                            }
                        }
                    }
                    return manager;
                }
            }
        } else {
            // An explicit hostName always takes precedence over the listener configuration.
            System.setProperty("java.rmi.server.hostname", hostName);
        }
        return manager;
    }

    private InputStream createConfig() throws IOException {
        String config = this.config;
        if (StringUtils.isEmpty(config)) {
            config = null;
        } else {
            // The path is resolved through SystemConfig.getRealPath before it is opened.
            config = SystemConfig.getInstance().getRealPath(config);
        }
        String servers = this.servers;
        String caches = this.caches;
        String hostName = this.hostName;
        // Without a config file, the bundled template is used only when servers, caches, hostName
        // and a positive port are all given. If any of them is missing, null is returned and
        // createManager falls back to the singleton.
        if (StringUtils.isEmpty(config) && (StringUtils.isEmpty(servers) || StringUtils.isEmpty(caches)
                || StringUtils.isEmpty(hostName) || port <= 0)) {
            return null;
        }
        InputStream in;
        if (config != null) {
            in = new FileInputStream(config);
        } else {
            in = EhcacheCacheFactory.class.getResourceAsStream("/net/galnenia/nest/cache/ehcache.xml");
        }
        // The whole file is read as UTF-8 text so that the placeholders can be replaced by plain
        // string substitution.
        String s = new String(IOUtils.streamToBytes(in), "UTF-8");
        if (!StringUtils.isEmpty(hostName)) {
            s = s.replace("${hostName}", hostName);
        }
        if (port > 0) {
            s = s.replace("${port}", Integer.toString(port));
        }

        // expand the rmiUrls property: "${rmiUrls}" or "(server|server)/(cache,cache)" / "(server|server)/?"
        Matcher matcher = RMIURLS_PATTERN.matcher(s);
        if (matcher.find()) {
            String matchedRmiUrls = matcher.group().trim();
            // Strips the surrounding delimiter characters, leaving for example rmiUrls=${rmiUrls}.
            matchedRmiUrls = matchedRmiUrls.substring(1, matchedRmiUrls.length() - 1).trim();
            String rmiUrls = matchedRmiUrls;
            int index;
            index = rmiUrls.indexOf('=');
            rmiUrls = rmiUrls.substring(index + 1).trim();
            // The placeholder expands to every server paired with every cache. For example,
            // servers "h1:40001,h2:40001" and caches "a,b" give
            // //h1:40001/a|//h1:40001/b|//h2:40001/a|//h2:40001/b.
            if ("${rmiUrls}".equals(rmiUrls)) {
                StringBuilder buffer = new StringBuilder();
                String[] cacheArray = caches.split(",");
                for (String server : servers.split(",")) {
                    for (String cache : cacheArray) {
                        if (buffer.length() > 0) {
                            buffer.append("|");
                        }
                        buffer.append("//").append(server).append("/").append(cache);
                    }
                }
                rmiUrls = buffer.toString();
            } else {
                // Otherwise the form (servers)/(caches) or (servers)/? is expanded. The value is
                // split at the last slash, so slashes inside the server part are kept. Any other
                // value is left as it was.
                index = rmiUrls.lastIndexOf('/');
                if (index > 0) {
                    String s1 = rmiUrls.substring(0, index).trim();
                    String s2 = rmiUrls.substring(index + 1).trim();
                    if (s1.startsWith("(") && s1.endsWith(")") && (s2.startsWith("(") && s2.endsWith(")") || "?".equals(s2))) {
                        s1 = s1.substring(1, s1.length() - 1).trim();
                        if (!"?".equals(s2)) {
                            s2 = s2.substring(1, s2.length() - 1).trim();
                        }

                        String[] cacheArray;
                        // "?" takes the cache names from the caches field.
                        if ("?".equals(s2)) {
                            cacheArray = caches.split(",");
                        } else {
                            cacheArray = s2.split(",");
                        }
                        StringBuilder buffer = new StringBuilder();
                        // Servers are separated by '|' and normalised to the //host/ form. For
                        // example, "(h1:40001|//h2:40001/)/?" with caches "a" gives
                        // //h1:40001/a|//h2:40001/a.
                        for (String server : s1.split("\\|")) {
                            if (!server.startsWith("//")) {
                                server = "//" + server;
                            }
                            if (!server.endsWith("/")) {
                                server = server + "/";
                            }
                            for (String cache : cacheArray) {
                                if (buffer.length() > 0) {
                                    buffer.append("|");
                                }
                                buffer.append(server).append(cache);
                            }
                        }
                        rmiUrls = buffer.toString();
                    }
                }
            }
            // The property is rewritten as rmiUrls=value without spaces. The text is replaced only
            // when it changed, and String.replace swaps every occurrence of the matched text. Only
            // the first match of the pattern is processed.
            rmiUrls = "rmiUrls=" + rmiUrls;
            if (!rmiUrls.equals(matchedRmiUrls)) {
                s = s.replace(matchedRmiUrls, rmiUrls);
            }

        }

        // The manager receives the rewritten text as a fresh UTF-8 stream, which createManager
        // closes.
        return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }

}
