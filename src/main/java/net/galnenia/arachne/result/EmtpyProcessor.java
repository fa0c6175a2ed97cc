/*
 * Result processor whose process does nothing, so the response stays as earlier steps left it.
 */
package net.galnenia.arachne.result;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.PageResultProcessor;

public class EmtpyProcessor implements PageResultProcessor<Object> {
    @Override
    public void process(Object o, HttpServletRequest request, HttpServletResponse response) throws Exception {
        //none
    }
}
