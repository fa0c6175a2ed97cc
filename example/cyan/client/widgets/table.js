/*
 * widgets/table.js: Cyan.Table, the table that CrudTable writes into a page. It asks load for a
 * page of rows ({records: [{cells, key, checked, remark}], totalCount}) once the page is read,
 * and again for another page or order; the cells are HTML. onclick and ondblclick may be
 * functions or script, and get the row as "row" and the table as "this".
 */
Cyan.Table = function (name, columns) {
    this.name = name;
    this.columns = columns;
    this.pageNo = 1;
};

Cyan.Table.prototype = {
    /* Shows the table in the element of the id, unless autoRender is false; loads unless autoLoad is false. */
    init: function (id) {
        var table = this;
        this.el = document.getElementById(id);
        if (this.autoRender !== false)
            this.render();
        if (this.autoLoad !== false)
            Cyan.ready(function () {
                table.go(table.pageNo);
            });
    },

    render: function (el) {
        var table = this, div = (el || this.el).appendChild(document.createElement("div"));
        div.style.width = this.width || "";
        if (this.title)
            div.appendChild(document.createElement("b")).textContent = this.title;
        var grid = div.appendChild(document.createElement("div"));
        grid.style.cssText = "overflow:auto;height:" + (this.height || "auto");
        this.table = grid.appendChild(document.createElement("table"));
        this.table.border = 1;
        this.table.style.cssText = "border-collapse:collapse;width:100%";
        this.shown = Cyan.addHead(this.table, this.columns, function (th, column) {
            if (!column.sortable)
                return;
            th.style.cursor = "pointer";
            th.onclick = function () {
                table.dir = table.sort == column.name && table.dir == "ASC" ? "DESC" : "ASC";
                table.sort = column.name;
                table.go(table.pageNo);
            };
        });
        this.body = this.table.appendChild(document.createElement("tbody"));
        var pager = this.pager = div.appendChild(document.createElement("div"));
        [["\u00ab", -1], ["", 0], ["\u00bb", 1]].forEach(function (b) {
            var part = pager.appendChild(document.createElement(b[1] ? "button" : "span"));
            part.textContent = b[0];
            part.onclick = function () {
                table.go(table.pageNo + b[1]);
            };
        });
        pager.children[0].type = pager.children[2].type = "button";
    },

    /* Loads and shows the page of that number. */
    go: function (pageNo) {
        var table = this;
        if (pageNo < 1 || this.pageCount && pageNo > this.pageCount)
            return;
        this.load({pageNo: pageNo, sort: this.sort, dir: this.dir}, function (result) {
            table.pageNo = pageNo;
            table.pageCount = Math.max(1, Math.ceil(result.totalCount / (table.pageSize || result.totalCount || 1)));
            table.pager.children[1].textContent = " page " + pageNo + " of " + table.pageCount + ", " + result.totalCount + " rows ";
            table.show(result.records || []);
        });
    },

    show: function (records) {
        var table = this, body = this.body;
        body.innerHTML = "";
        records.forEach(function (row) {
            var tr = body.insertRow(-1);
            table.shown.forEach(function (column) {
                var td = tr.insertCell(-1), box;
                td.style.textAlign = column.align || "";
                td.style.whiteSpace = column.wrap ? "" : "nowrap";
                if (column.checkboxName) {
                    box = td.appendChild(document.createElement("input"));
                    box.type = column.checkboxType == "radio" ? "radio" : "checkbox";
                    box.name = column.checkboxName;
                    box.value = row[column.valueProvider];
                    box.checked = !!row[column.checkedProvider];
                } else {
                    var value = Cyan.valueAt(row, column.dataProvider);
                    td.innerHTML = value == null ? "" : value;
                }
            });
            tr.onclick = function () {
                Cyan.fire(table.onclick, table, "row", row);
            };
            tr.ondblclick = function () {
                Cyan.fire(table.ondblclick, table, "row", row);
            };
            if (table.hasRemark && row.remark != null) {
                var remark = body.insertRow(-1).insertCell(-1);
                remark.colSpan = table.shown.length;
                remark.innerHTML = row.remark;
            }
        });
    }
};
