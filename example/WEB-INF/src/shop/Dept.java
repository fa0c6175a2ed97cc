package shop;

import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.Identity;

/**
 * A department in the table CRUD_DEPT; parentId is the id of the department it belongs to (null
 * for the root).
 */
@Entity(table = "CRUD_DEPT", keys = "id")
public class Dept {
    private Integer id;
    private String name;
    /**
     * Null only for the root. DeptCrud.getRoot finds the root by this.
     */
    private Integer parentId;

    @Identity
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    @Override
    public String toString() {
        // The name is the department's text wherever it is shown as a string. It is null when
        // unnamed.
        return name;
    }
}
