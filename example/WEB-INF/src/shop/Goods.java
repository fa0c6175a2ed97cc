/*
 * An entity for one article with a name, price and amount. Its key is marked as the identity on
 * the getter, not on the field, and the mapped table is named by the class annotation.
 */
package shop;

import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.Identity;

/**
 * An article in the table CRUD_GOODS; its id is given by the database.
 */
@Entity(table = "CRUD_GOODS", keys = "id")
public class Goods {
    private Long id;
    private String name;
    /**
     * Price and amount are wrapper types, so a value that was never set stays null rather than
     * turning into zero.
     */
    private Double price;
    private Integer amount;

    @Identity
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }
}
