/*
 * widgets/list.js: Cyan.List, the list that PageList writes into a page, as a plain list. Items
 * that have a check box show one named checkboxName. A click selects an item (one only, unless
 * multiple); onclick, ondblclick, onselect and oncheck may be functions or script, and get the
 * item as "item" and the list as "this".
 */
Cyan.List = function (name, items) {
    this.name = name;
    this.items = items;
};

Cyan.List.prototype = {
    /* Shows the list in the element of the id, unless autoRender is false. */
    init: function (id) {
        this.el = document.getElementById(id);
        if (this.autoRender !== false)
            this.render();
    },

    render: function (el) {
        var list = this, ul = (el || this.el).appendChild(document.createElement("ul"));
        ul.style.cssText = "list-style:none;padding-left:0";
        this.items.forEach(function (item) {
            var li = ul.appendChild(document.createElement("li"));
            var text = Cyan.addItem(li, item, list, function () {
                list.fire(list.oncheck, item);
            });
            text.onclick = function () {
                if (!list.multiple)
                    [].forEach.call(ul.children, function (other) {
                        other.style.background = "";
                    });
                li.style.background = li.style.background ? "" : "#cde";
                list.fire(list.onselect, item);
                list.fire(list.onclick, item);
            };
            text.ondblclick = function () {
                list.fire(list.ondblclick, item);
            };
        });
    },

    fire: function (handler, item) {
        Cyan.fire(handler, this, "item", item);
    }
};
