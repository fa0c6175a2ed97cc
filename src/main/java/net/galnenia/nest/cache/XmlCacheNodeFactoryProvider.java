/*
 * Picks the bean factory for a CacheNode declared in XML by its type attribute. "self" records
 * this node's name and URL and returns SelfCacheNodeFactory, "center" returns
 * CenterCacheNodeFactory, and any other value loads a RemoteBeanFactory from the element. For a
 * remote node with register="true", a job is queued that registers the recorded self URL and name
 * with that node. For classes other than CacheNode it returns null.
 */
package net.galnenia.nest.cache;

import net.galnenia.commons.cache.CacheNode;
import net.galnenia.commons.pool.job.SingleRunnable;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.Machine;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.remote.RemoteBeanFactory;
import net.galnenia.nest.xml.XmlBeanFactoryProvider;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.w3c.dom.Element;

public class XmlCacheNodeFactoryProvider implements XmlBeanFactoryProvider {
    /**
     * Set when a "self" element is handled; a register job reads these fields when it runs, so it
     * uses the values in effect then, which are null if no self node was declared.
     */
    private String selfName;
    private String selfUrl;

    @Override
    public BeanFactory getFactory(Class c, final String name, Element element, final BeanContainer container, XmlInjectLoader loader) throws Exception {
        if (c == CacheNode.class) {
            String type = element.getAttribute("type");
            if ("self".equals(type)) {
                selfName = name;
                selfUrl = element.getAttribute("url");
                // "$ip" is replaced with the machine's IP; for example, "$ip:8080" becomes that IP
                // followed by ":8080".
                if (selfUrl != null && selfUrl.contains("$ip")) {
                    selfUrl = selfUrl.replace("$ip", Machine.getIp());
                }
                return SelfCacheNodeFactory.INSTANCE;
            } else if ("center".equals(type)) {
                return CenterCacheNodeFactory.INSTANCE;
            } else {
                RemoteBeanFactory factory = (RemoteBeanFactory) loader.loadObject(element, RemoteBeanFactory.class, false);
                // A connect or read timeout of zero or below is replaced with 2000.
                if (factory.getConnectTimeout() <= 0) factory.setConnectTimeout(2000);
                if (factory.getReadTimeout() <= 0) factory.setReadTimeout(2000);
                if ("true".equals(element.getAttribute("register"))) {
                    Jobs.addJob(new SingleRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Looks up the CacheNode bean with this element's name; any
                                // exception is logged through SystemConfig.error and does not
                                // escape the job.
                                CacheNode cacheNode = (CacheNode) container.get(CacheNode.class, name);
                                if (cacheNode != null) {
                                    cacheNode.registerNode(selfUrl, selfName);
                                }
                            } catch (Exception ex) {
                                SystemConfig.error(ex);
                            }
                        }
                    }), 300000L);
                }
                return factory;
            }
        }
        return null;
    }
}
