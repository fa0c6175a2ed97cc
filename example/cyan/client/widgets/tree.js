/*
 * widgets/tree.js: Cyan.Tree, the tree that PageTree writes into a page, as nested lists, the root
 * expanded. A node that is no leaf and came without children asks lazyLoadNode for them when it is first expanded.
 * The selected node ids are posted as hidden fields "<name>.selected", the nodes that have a check
 * box as check boxes named checkboxName. onclick, ondblclick, onselect and oncheck may be
 * functions or script; they get the node as "node" and the tree as "this".
 */
Cyan.Tree = function (name, root) {
    this.name = name;
    this.root = root;
    this.rootVisible = true;
    this.nodes = {};
};

Cyan.Tree.prototype = {
    /* Shows the tree in the element of the id, unless autoRender is false. */
    init: function (id) {
        this.el = document.getElementById(id);
        if (this.autoRender !== false)
            this.render();
    },

    render: function (el) {
        el = el || this.el;
        this.selection = el.appendChild(document.createElement("span"));
        var ul = el.appendChild(document.createElement("ul")), root = new Cyan.TreeNode(this, this.root, null);
        ul.style.cssText = "list-style:none;padding-left:0";
        ul.appendChild(root.li);
        if (this.rootVisible === false)
            root.row.style.display = "none";
        Cyan.ready(function () {
            root.expand();
        });
    },

    getNodeById: function (id) {
        return this.nodes[id];
    },

    /* Expands the nodes of the ids one after another (a path from the root), then calls back. */
    expand: function (ids, callback) {
        var tree = this, i = 0;
        ids = [].concat(ids);
        (function next() {
            if (i == ids.length)
                return callback && callback();
            var node = tree.nodes[ids[i++]];
            if (node)
                node.expand(false, next);
            else
                next();
        })();
    },

    fire: function (handler, node) {
        Cyan.fire(handler, this, "node", node);
    }
};

/* A node of the tree: data is what the server sent (id, text, children, leaf, checked...). */
Cyan.TreeNode = function (tree, data, parent) {
    var node = this, li = this.li = document.createElement("li"), row = this.row = li.appendChild(document.createElement("span"));
    this.tree = tree;
    this.data = data;
    this.id = data.id;
    this.parent = parent;
    tree.nodes[data.id] = this;
    li.node = this;
    this.toggle = row.appendChild(document.createElement("span"));
    this.toggle.style.cssText = "display:inline-block;width:1em;cursor:pointer";
    this.toggle.onclick = function () {
        if (node.expanded)
            node.collapse();
        else
            node.expand();
    };
    var text = Cyan.addItem(row, data, tree, function () {
        tree.fire(tree.oncheck, node);
    });
    text.onclick = function () {
        node.select();
        tree.fire(tree.onclick, node);
    };
    text.ondblclick = function () {
        tree.fire(tree.ondblclick, node);
    };
    this.refresh();
};

Cyan.TreeNode.prototype = {
    refresh: function () {
        this.toggle.textContent = this.data.leaf ? "" : this.expanded ? "\u2212" : "+";
    },

    kids: function () {
        return this.ul ? [].map.call(this.ul.children, function (li) {
            return li.node;
        }) : [];
    },

    /* Shows the children, loading them first when they did not come; deep expands all below. */
    expand: function (deep, callback) {
        var node = this, tree = this.tree;
        if (this.data.leaf)
            return callback && callback();
        if (!this.data.children && tree.lazyLoadNode)
            return tree.lazyLoadNode(this.id, function (children) {
                node.data.children = children || [];
                node.expand(deep, callback);
            });
        if (!this.ul) {
            this.ul = this.li.appendChild(document.createElement("ul"));
            this.ul.style.cssText = "list-style:none;padding-left:1.2em";
            (this.data.children || []).forEach(function (child) {
                node.ul.appendChild(new Cyan.TreeNode(tree, child, node).li);
            });
        }
        if (tree.singleExpand && this.parent)
            this.parent.kids().forEach(function (sibling) {
                if (sibling != node)
                    sibling.collapse();
            });
        this.ul.style.display = "";
        this.expanded = true;
        this.refresh();
        if (deep)
            this.kids().forEach(function (child) {
                child.expand(true);
            });
        if (callback)
            callback();
    },

    collapse: function (deep) {
        if (this.ul)
            this.ul.style.display = "none";
        this.expanded = false;
        this.refresh();
        if (deep)
            this.kids().forEach(function (child) {
                child.collapse(true);
            });
    },

    /* Selects the node (one only, unless the tree is multiple) and posts it as <name>.selected. */
    select: function () {
        var tree = this.tree, selection = tree.selection;
        if (this.data.selectable === false)
            return;
        if (!tree.multiple)
            [].slice.call(selection.children).forEach(function (input) {
                tree.nodes[input.value].unselect();
            });
        if (!this.input) {
            this.input = selection.appendChild(document.createElement("input"));
            this.input.type = "hidden";
            this.input.name = tree.name + ".selected";
            this.input.value = this.id;
            this.row.style.background = "#cde";
        }
        tree.fire(tree.onselect, this);
    },

    unselect: function () {
        if (this.input)
            this.input.parentNode.removeChild(this.input);
        this.input = null;
        this.row.style.background = "";
    },

    ensureVisible: function () {
        for (var node = this.parent; node; node = node.parent)
            node.expand();
        this.row.scrollIntoView();
    },

    appendChild: function (data) {
        this.insertChildBefore(data, null);
    },

    /* Adds the node before the child of refId (at the end without it); children still to load bring it. */
    insertChildBefore: function (data, refId) {
        var children = this.data.children, ref = refId == null ? null : this.tree.nodes[refId];
        this.data.leaf = false;
        if (children) {
            var i = ref ? children.indexOf(ref.data) : -1;
            children.splice(i < 0 ? children.length : i, 0, data);
            if (this.ul)
                this.ul.insertBefore(new Cyan.TreeNode(this.tree, data, this).li, ref ? ref.li : null);
        }
        this.refresh();
    },

    remove: function () {
        this.unselect();
        if (this.parent)
            this.parent.data.children.splice(this.parent.data.children.indexOf(this.data), 1);
        this.li.parentNode.removeChild(this.li);
        delete this.tree.nodes[this.id];
    },

    /* Moves the node among its siblings by offset places. */
    move: function (offset) {
        var siblings = this.parent.data.children, i = siblings.indexOf(this.data);
        var j = Math.max(0, Math.min(siblings.length - 1, i + offset)), ul = this.li.parentNode;
        siblings.splice(j, 0, siblings.splice(i, 1)[0]);
        ul.removeChild(this.li);
        ul.insertBefore(this.li, ul.children[j] || null);
    }
};
