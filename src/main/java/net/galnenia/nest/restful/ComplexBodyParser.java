/*
 * Picks the response body parser by matching response headers. Items are tried in the order they
 * were added, and the first match parses the response. An item with an empty header name always
 * matches, so placing one first shadows every later item. When nothing matches, JsonBodyParser
 * parses the response alone, without dataObject.
 */
package net.galnenia.nest.restful;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.util.StringUtils;

/**
 * complex body parser
 */
public class ComplexBodyParser implements ResponseBodyParser{

    /**
     * complex parser item
     */
    public static class Item{

        /**
         * Name of the response header to inspect; empty makes the item a catch-all.
         */
        private String header;

        /**
         * Match pattern: empty or "*" means the header is present, "*x*" means it contains x, "*x"
         * means it ends with x, "x*" means it starts with x, and anything else means an exact
         * match.
         */
        private String value;

        private ResponseBodyParser parser;

        public Item(String header, String value, ResponseBodyParser parser) {
            this.header = header;
            this.value = value;
            this.parser = parser;
        }

        public String getHeader() {
            return header;
        }

        public String getValue() {
            return value;
        }

        public ResponseBodyParser getParser() {
            return parser;
        }
    }


    private List<Item> items = new ArrayList<>();

    /**
     * Returns this so items can be chained, and chaining order is the match order.
     */
    public ComplexBodyParser add(String header,String value,ResponseBodyParser parser){
        items.add(new Item(header,value,parser));
        return this;
    }

    /**
     * not allow to accept
     * @return null
     */
    @Override
    public String getAccept() throws Exception{
        return null;
    }

    @Override
    public Object parse(HttpResponse res, Object dataObject) throws Exception{
        Item touch = null;
        for(Item item: items){
            String header = item.getHeader();
            boolean is;
            if(StringUtils.isEmpty(header)){
                is = true;
            }else{
                String headerValue = res.getHeader(header);
                String value = item.getValue();
                if(StringUtils.isEmpty(value) || "*".equals(value)){
                    is = headerValue != null;
                }else if(value.startsWith("*") && value.endsWith("*")){
                    is = headerValue != null && headerValue.contains(value.substring(1,value.length()-1));
                }else if(value.startsWith("*")){
                    is = headerValue != null && headerValue.endsWith(value.substring(1));
                }else if(value.endsWith("*")){
                    is = headerValue != null && headerValue.startsWith(value.substring(0,value.length()-1));
                }else{
                    is = value.equals(headerValue);
                }
            }
            if(is){
                touch = item;
                break;
            }
        }
        if(touch != null){
            return touch.getParser().parse(res,dataObject);
        }
        // The fallback passes only the response, so dataObject is not used on this path.
        return JsonBodyParser.INSTANCE.parse(res);
    }
}
