/*
 * Throttles loading into a container: load calls load0 at most once per interval milliseconds and
 * records when it last did. A loader with reloadable set to false loads only once.
 */
package net.galnenia.nest;

public abstract class AbstractInjectLoader implements InjectLoader
{
    protected int interval;
    protected long lastTime = -1;
    protected boolean reloadable = true;

    public AbstractInjectLoader(int interval)
    {
        this.interval = interval;
    }

    protected AbstractInjectLoader()
    {
        // 300000 ms, so by default a reload happens at most every five minutes.
        this.interval = 300000;
    }

    @Override
    public void load(BeanContainer container) throws Exception
    {
        // Once it has loaded, a non-reloadable loader skips every later call, whatever the
        // interval.
        if (!reloadable && lastTime != -1)
        {
            return;
        }
        long time = System.currentTimeMillis();
        // lastTime starts at -1, so the first call always loads; with interval 300000, a call
        // 200000 ms after the last load returns without loading.
        if (time - lastTime <= interval)
        {
            return;
        }
        load0(container);
        // The time is recorded only after load0 returns, so a load0 that throws is tried again on
        // the next call; load0's boolean result is not used.
        lastTime = time;
    }

    protected abstract boolean load0(BeanContainer container) throws Exception;
}
