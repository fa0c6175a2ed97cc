/*
 * base.js: the Cyan namespace of the client script that arachne pages import first. It finds
 * the objects and fields that the server's scripts name, shows the menus of crud buttons and
 * holds what the widgets share.
 */
var Cyan = window.Cyan || {};

/* The URL transformer's parameter (its URL prefix), when the page head sets one. */
Cyan.urlTransformParm = null;

/* Makes the object path "a.b" under window, keeping what is there, and answers its last object. */
Cyan.requireObj = function (path) {
    var obj = window, names = path.split(".");
    for (var i = 0; i < names.length; i++)
        obj = obj[names[i]] || (obj[names[i]] = {});
    return obj;
};

/* The object of the expression (e.g. "tree" or "a.list"), else the element of that id or name. */
Cyan.$ = function (name) {
    var obj = window, names = name.split(".");
    for (var i = 0; i < names.length && obj; i++)
        obj = obj[names[i]];
    if (obj && typeof obj == "object")
        return obj;
    return document.getElementById(name) || document.getElementsByName(name)[0] || null;
};

/* What takes the value of that name: a component with setValue, else its fields. */
Cyan.$$$ = function (name) {
    var obj = Cyan.$(name);
    if (obj && obj.setValue)
        return obj;
    return {
        setValue: function (value) {
            var fields = document.getElementsByName(name), values = [].concat(value == null ? [] : value).map(String);
            for (var i = 0; i < fields.length; i++) {
                var field = fields[i];
                if (field.type == "checkbox" || field.type == "radio")
                    field.checked = values.indexOf(field.value) >= 0;
                else
                    field.value = value == null ? "" : value;
            }
        }
    };
};

/*
 * Adds to the element the check box (named by the owner's checkboxName), the icon and the text
 * of a tree node or list item; the owner (the tree or list) gives what the item does not. Answers
 * the text element.
 */
Cyan.addItem = function (el, item, owner, oncheck) {
    if (item.checked != null) {
        var box = el.appendChild(document.createElement("input"));
        box.type = "checkbox";
        if (owner.checkboxName)
            box.name = owner.checkboxName;
        box.value = item.id;
        box.checked = item.checked;
        box.onclick = function () {
            item.checked = box.checked;
            oncheck();
        };
    }
    if (item.icon || owner.icon)
        el.appendChild(document.createElement("img")).src = item.icon || owner.icon;
    var text = el.appendChild(document.createElement(item.href ? "a" : "span"));
    if (item.href) {
        text.href = item.href;
        text.target = item.hrefTarget || owner.hrefTarget || "";
    }
    if (item.nodeText)
        text.innerHTML = item.nodeText;
    else
        text.textContent = item.text;
    text.className = [item.iconCls || owner.iconCls, item.textCls || owner.textCls].filter(Boolean).join(" ");
    text.style.cssText = item.textStyle || "";
    text.title = item.tip || "";
    return text;
};

/* Runs an event handler of a widget, a function or script, with the widget as this and arg by name. */
Cyan.fire = function (handler, widget, name, arg) {
    if (typeof handler == "string")
        handler = new Function(name, handler);
    if (handler)
        handler.call(widget, arg);
};

/*
 * Adds to the table the header rows of the crud columns ({title, columns} for a group) and
 * answers the columns that show, the groups' leaves in order; onhead(th, column) may add to a
 * column's header.
 */
Cyan.addHead = function (table, columns, onhead) {
    var rows = [], shown = [];
    function depth(columns) {
        return Math.max.apply(null, columns.map(function (column) {
            return column.columns ? depth(column.columns) + 1 : 1;
        }));
    }
    function add(columns, level, levels) {
        var count = 0;
        rows[level] = rows[level] || table.createTHead().insertRow(-1);
        columns.forEach(function (column) {
            if (column.hidden)
                return;
            var th = rows[level].appendChild(document.createElement("th")), n = 1;
            th.textContent = column.title || "";
            if (column.columns)
                n = th.colSpan = add(column.columns, level + 1, levels);
            else {
                th.rowSpan = levels - level;
                th.style.width = column.width || "";
                shown.push(column);
                if (onhead)
                    onhead(th, column);
            }
            count += n;
        });
        return count;
    }
    add(columns, 0, depth(columns));
    return shown;
};

/* The value at the path (e.g. "cells[0]") of the object. */
Cyan.valueAt = function (obj, path) {
    path.split(/[.[\]]+/).forEach(function (name) {
        if (name && obj != null)
            obj = obj[name];
    });
    return obj;
};

/* Runs fn once the page is read, when the stubs written at its end are there. */
Cyan.ready = function (fn) {
    if (document.readyState == "loading")
        document.addEventListener("DOMContentLoaded", fn);
    else
        fn();
};

/* Nothing: ends a javascript: link so that the page stays. */
Cyan.void$ = function () {
};

Cyan.Menu = {
    /*
     * Shows or hides the menu of a crud menu button below it. Its "menu" attribute holds the items
     * as script: each a text, or {text, action} where action is a function or script, or {text, href}.
     */
    showButtonMenu: function (button) {
        var shown = document.getElementById("cyan-menu");
        if (shown)
            shown.parentNode.removeChild(shown);
        if (shown && shown.button == button)
            return;
        var items = [].concat((0, eval)("(" + button.getAttribute("menu") + ")"));
        var menu = document.createElement("ul");
        menu.id = "cyan-menu";
        menu.className = "cyan-menu";
        menu.button = button;
        menu.style.cssText = "position:absolute;list-style:none;margin:0;padding:2px;background:#fff;border:1px solid #888";
        menu.style.left = button.offsetLeft + "px";
        menu.style.top = button.offsetTop + button.offsetHeight + "px";
        items.forEach(function (item) {
            var li = document.createElement("li");
            li.textContent = item.text != null ? item.text : String(item);
            li.style.cursor = "pointer";
            li.onclick = function () {
                menu.parentNode.removeChild(menu);
                if (typeof item.action == "function")
                    item.action();
                else if (item.action)
                    (0, eval)(item.action);
                else if (item.href)
                    location.href = item.href;
            };
            menu.appendChild(li);
        });
        button.parentNode.insertBefore(menu, button.nextSibling);
    }
};
