/*
 * Builds a fresh manager on each database, stores two cities and five shops, then runs OQL through
 * one session and checks values traced from that data. The checks run in order and change the data
 * as they go. The updates and deletes in the middle alter revenues and remove shops 1 and 5, so
 * the function checks after them see shop 2 with revenue 201. The last check compiles OQL to
 * native SQL to see how each dialect writes paging.
 */
package net.galnenia.thunwind;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.galnenia.commons.util.QueryResult;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.ToOne;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlQueryExpression;

/**
 * OQL through the session's OQLQuery on PostgreSQL and on MariaDB (mysql dialect): conditions,
 * ordering, paging, to-one navigation, functions, aggregates and OQL updates.
 */
class OqlQueryTest {

    @Entity(table = "TW_OQL_CITY", keys = "cityId")
    public static class City {
        private int cityId;
        private String cityName;

        public int getCityId() { return cityId; }
        public void setCityId(int cityId) { this.cityId = cityId; }
        public String getCityName() { return cityName; }
        public void setCityName(String cityName) { this.cityName = cityName; }
    }

    @Entity(table = "TW_OQL_SHOP", keys = "id")
    public static class Shop {
        private int id;
        private String name;
        private double revenue;
        private Date opened;
        private City city;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public double getRevenue() { return revenue; }
        public void setRevenue(double revenue) { this.revenue = revenue; }
        public Date getOpened() { return opened; }
        public void setOpened(Date opened) { this.opened = opened; }
        @ToOne
        public City getCity() { return city; }
        public void setCity(City city) { this.city = city; }
    }

    /**
     * The word that stands for Shop in OQL text; every query below puts it where an entity name
     * goes.
     */
    private static final String SHOP = PersistenceManager.getClassWord(Shop.class);

    /**
     * Keeps the order of the list, so the assertions compare order as well as ids.
     */
    private static List<Integer> ids(List<Shop> shops) {
        List<Integer> ids = new ArrayList<>();
        for (Shop shop : shops) {
            ids.add(shop.getId());
        }
        return ids;
    }

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void oql(String dialect) throws Exception {
        // Drops both tables and installs a new factory, so each database starts with no rows.
        PersistenceManager manager = Databases.manager("oql", dialect, "TW_OQL_SHOP", "TW_OQL_CITY");
        TableInfo.synchronize(manager, Shop.class);
        Session session = manager.getSession();
        try {
            String[] cities = { "Lyon", "Oslo" };
            City[] refs = new City[cities.length];
            for (int i = 0; i < cities.length; i++) {
                refs[i] = new City();
                // Lyon gets key 1 and Oslo key 2.
                refs[i].setCityId(i + 1);
                refs[i].setCityName(cities[i]);
                session.add(refs[i]);
            }
            for (int i = 1; i <= 5; i++) {
                Shop shop = new Shop();
                shop.setId(i);
                shop.setName("shop" + i);
                shop.setRevenue(i * 100);
                // Shop i opens on March i of year 2000+i at 10:00; for example, shop 2 opens on
                // 2002-03-02. The single 0 before i only gives a valid date while i stays below
                // 10.
                shop.setOpened(Timestamp.valueOf((2000 + i) + "-03-0" + i + " 10:00:00"));
                // i % 2 gives Oslo to the odd shops 1, 3 and 5 and Lyon to the even shops 2 and 4.
                // Revenues run from 100 to 500.
                shop.setCity(refs[i % 2]);
                session.add(shop);
            }
            OQLQuery query = session.getOQLQuery();

            List<Shop> rich = query.query("select s from " + SHOP + " s where s.revenue>=:1 order by s.revenue desc", 300.0);
            // Revenues 500, 400 and 300 meet the 300 limit, highest first.
            assertEquals(List.of(5, 4, 3), ids(rich));

            // to-one navigation: a condition on the referenced entity and its value in the select
            assertEquals(List.of(1, 3, 5), ids(query.query("select s from " + SHOP + " s where s.city.cityName=:1 order by s.id", "Oslo")));
            assertEquals("Lyon", query.queryFirst("select s.city.cityName from " + SHOP + " s where s.id=:1", 2));
            assertEquals("Oslo", query.<Shop>queryFirst("select s from " + SHOP + " s where s.id=:1", 3).getCity().getCityName());

            // functions
            assertEquals("SHOP2", query.queryFirst("select upper(s.name) from " + SHOP + " s where s.id=:1", 2));
            assertEquals(2004, ((Number) query.queryFirst("select year(s.opened) from " + SHOP + " s where s.id=:1", 4)).intValue());
            assertEquals(5L, ((Number) query.queryFirst("select length(s.name) from " + SHOP + " s where s.id=:1", 1)).longValue());
            assertEquals(1500.0, ((Number) query.queryFirst("select sum(s.revenue) from " + SHOP + " s")).doubleValue());
            // Asking for Map.class returns the row keyed by its aliases. City 1, Lyon, has shops 2
            // and 4, so n is 2 and top is 400.
            Map<String, Object> row = query.queryFirst("select count(*) as n, max(s.revenue) as top from " + SHOP + " s where s.city.cityId=:1", Map.class, 1);
            assertEquals(2, ((Number) row.get("n")).intValue());
            assertEquals(400.0, ((Number) row.get("top")).doubleValue());

            // a page of the query and the total count
            QueryResult<Shop> page = query.query("select s from " + SHOP + " s order by s.id", 2, 2, Map.of());
            assertEquals(List.of(3, 4), ids(page.getRecords()));
            assertEquals(5, page.getTotalCount());
            // Arguments 2, 2 give shops 3 and 4, and 2, 3 gives shop 5. So the first number is the
            // page size and the second the page number counted from 1, while the total counts all
            // five rows.
            page = query.query("select s from " + SHOP + " s order by s.id", 2, 3, Map.of());
            assertEquals(List.of(5), ids(page.getRecords()));

            // OQL update and delete
            assertEquals(2, query.update("update " + SHOP + " s set s.revenue=s.revenue+:1 where s.city.cityId=:2", 1.0, 1));
            assertEquals(401.0, query.<Shop>queryFirst("select s from " + SHOP + " s where s.id=:1", 4).getRevenue());
            // Removes shop 1, leaving four shops.
            assertEquals(1, query.update("delete from " + SHOP + " s where s.name=:1", (Object) "shop1"));
            assertEquals(4, ((Number) query.queryFirst("select count(*) from " + SHOP + " s")).intValue());
            // a condition through a to-one member joins the referenced table
            assertEquals(2, query.update("update " + SHOP + " s set s.revenue=s.revenue-:1 where s.city.cityName=:2", 1.0, "Oslo"));
            // Oslo's shops are now 3 and 5, so 300 drops to 299 and 500 to 499.
            assertEquals(299.0, query.<Shop>queryFirst("select s from " + SHOP + " s where s.id=:1", 3).getRevenue());
            // A delete by condition, where this stands for the entity. Only shop 5 is in Oslo with
            // an id over 4, which leaves shops 2, 3 and 4.
            assertEquals(1, query.delete(Shop.class, "this.city.cityName=:1 and this.id>:2", "Oslo", 4));
            assertEquals(3, ((Number) query.queryFirst("select count(*) from " + SHOP + " s")).intValue());

            // functions, each written in the dialect's SQL: the same results on both databases
            Object[][] functions = {
                    { "weekday(s.opened)", 7 }, // 2002-03-02 is a Saturday, Sunday is 1
                    { "datediff(addday(s.opened, 3), s.opened)", 3 },
                    { "day(addmonth(s.opened, 2))", 2 },
                    { "month(addmonth(s.opened, 2))", 5 },
                    { "instring(s.name, 'op')", 3 },
                    { "substring(s.name, 2, 3)", "hop" },
                    { "right(s.name, 2)", "p2" },
                    { "round(s.revenue / 7, 1)", 28.7 }, // the revenue is 201 now
                    { "trunc(s.revenue / 7)", 28 },
                    { "tochar(s.id)", "2" },
                    { "tonumber('12') + 1", 13 },
                    { "isempty(s.name)", false },
                    { "notempty(s.name)", true },
                    { "round(log(10, s.revenue - 101), 3)", 2 },
                    { "iif(s.id > 1, 'big', 'small')", "big" },
                    { "decode(s.id, 2, 'two', 'other')", "two" },
                    { "s.name || 'z'", "shop2z" } };
            // All functions run against shop 2: opened 2002-03-02, name shop2, revenue 201.
            // addmonth by 2 gives 2002-05-02, op starts at position 3 of shop2, 201/7 is about
            // 28.714, and the base-10 log of 100 is 2.
            for (Object[] function : functions) {
                Object value = query.queryFirst("select " + function[0] + " from " + SHOP + " s where s.id=:1", 2);
                // Numbers are compared as doubles with a small tolerance, because the databases
                // return different numeric types for the same function.
                if (function[1] instanceof Number) {
                    assertEquals(((Number) function[1]).doubleValue(), ((Number) value).doubleValue(), 1e-9, (String) function[0]);
                } else {
                    assertEquals(function[1], value, (String) function[0]);
                }
            }

            // the dialect writes the paging
            OqlMakeContext context = new OqlMakeContext(Map.of(), manager, (RealSession) session);
            List<Object> parameters = new ArrayList<>();
            String sql = ((OqlQueryExpression) manager.parseOql("select s.name from " + SHOP + " s order by s.id"))
                    .getNativeSql(context).getSql(context.getArgs1(), parameters, 2, 2);
            // MariaDB takes both paging values in one limit clause, while PostgreSQL uses a limit
            // and an offset.
            assertEquals("select s.NAME as name from TW_OQL_SHOP s order by s.ID" + ("mysql".equals(dialect) ? " limit ?,?" : " limit ? offset ?"), sql);
            assertEquals(List.of(2, 2), parameters);
        } finally {
            session.close();
        }
    }
}
