/*
 * widgets/treetable.js: Cyan.TreeTable, the tree table that CrudTreeTable writes into a page: a
 * table whose rows are the nodes ({id, text, leaf, value, children}), the first column indented
 * with the node's toggle, the root expanded. A node that is no leaf and came without children
 * asks lazyLoadNode for them when it is first expanded. A click selects a row (one only, unless
 * multiple).
 */
Cyan.TreeTable = function (name, root, columns) {
    this.name = name;
    this.root = root;
    this.columns = columns;
    this.rootVisible = true;
};

Cyan.TreeTable.prototype = {
    /* Shows the table in the element of the id, unless autoRender is false. */
    init: function (id) {
        this.el = document.getElementById(id);
        if (this.autoRender !== false)
            this.render();
    },

    render: function (el) {
        var table = (el || this.el).appendChild(document.createElement("table"));
        table.border = 1;
        table.style.cssText = "border-collapse:collapse";
        this.shown = Cyan.addHead(table, this.columns);
        this.body = table.appendChild(document.createElement("tbody"));
        var table = this, root = this.row(this.root, null, 0, null);
        if (this.rootVisible === false)
            root.tr.style.display = "none";
        Cyan.ready(function () {
            table.expand(root);
        });
    },

    /* Adds the row of a node after the row given (or at the end) and answers the node. */
    row: function (data, parent, level, after) {
        var table = this, node = {data: data, parent: parent, level: level, kids: null};
        var tr = node.tr = document.createElement("tr");
        this.body.insertBefore(tr, after ? after.nextSibling : null);
        this.shown.forEach(function (column, i) {
            var td = tr.insertCell(-1), value = Cyan.valueAt(data, column.dataProvider);
            td.style.textAlign = column.align || "";
            if (i == 0) {
                td.style.paddingLeft = level * 1.2 + "em";
                node.toggle = td.appendChild(document.createElement("span"));
                node.toggle.style.cssText = "display:inline-block;width:1em;cursor:pointer";
                node.toggle.onclick = function (e) {
                    e.stopPropagation();
                    if (node.expanded)
                        table.collapse(node);
                    else
                        table.expand(node);
                };
                if (table.icon)
                    td.appendChild(document.createElement("img")).src = table.icon;
            }
            td.appendChild(document.createElement("span")).innerHTML = value == null ? "" : value;
        });
        tr.onclick = function () {
            if (!table.multiple)
                [].forEach.call(table.body.rows, function (row) {
                    row.style.background = "";
                });
            tr.style.background = tr.style.background ? "" : "#cde";
        };
        this.refresh(node);
        return node;
    },

    refresh: function (node) {
        if (node.toggle)
            node.toggle.textContent = node.data.leaf ? "" : node.expanded ? "\u2212" : "+";
    },

    /* Shows the node's children, loading them first when they did not come. */
    expand: function (node) {
        var table = this, data = node.data;
        if (data.leaf)
            return;
        if (!data.children && this.lazyLoadNode)
            return this.lazyLoadNode(data.id, function (children) {
                data.children = children || [];
                table.expand(node);
            });
        if (!node.kids) {
            var after = node.tr;
            node.kids = (data.children || []).map(function (child) {
                var kid = table.row(child, node, node.level + 1, after);
                after = kid.tr;
                return kid;
            });
        }
        if (this.singleExpand && node.parent)
            node.parent.kids.forEach(function (sibling) {
                if (sibling != node && sibling.expanded)
                    table.collapse(sibling);
            });
        node.expanded = true;
        this.show(node, true);
        this.refresh(node);
    },

    collapse: function (node) {
        node.expanded = false;
        this.show(node, false);
        this.refresh(node);
    },

    /* Shows or hides the rows below the node; an expanded kid shows its own. */
    show: function (node, shown) {
        var table = this;
        (node.kids || []).forEach(function (kid) {
            kid.tr.style.display = shown ? "" : "none";
            table.show(kid, shown && kid.expanded);
        });
    }
};
