/*
 * widgets/chart.js: Cyan.Chart, the chart that CrudChart writes into a page, drawn as plainly as
 * its data allows: a bar for each serie at each point, a row for each category, as wide as its
 * value is of the largest. The settings are {category, type, title, series: [{name, title}]};
 * render asks load for the points, each {<category>: name, <serie name>: value...}.
 */
Cyan.Chart = function (settings) {
    this.settings = settings;
};

Cyan.Chart.COLORS = ["#4a7ebb", "#be4b48", "#98b954", "#7d5fa0", "#46aac5", "#f79646"];

Cyan.Chart.prototype = {
    init: function (id) {
        this.el = document.getElementById(id);
    },

    render: function () {
        var chart = this;
        this.load(function (records) {
            chart.draw(records || []);
        });
    },

    /* Takes new settings, and draws the points again with them. */
    reRender: function (settings) {
        this.settings = settings;
        if (this.records)
            this.draw(this.records);
    },

    draw: function (records) {
        var settings = this.settings, series = settings.series || [], max = 0, div = document.createElement("div");
        this.records = records;
        if (this.shown)
            this.el.removeChild(this.shown);
        this.shown = this.el.appendChild(div);
        if (settings.title)
            div.appendChild(document.createElement("b")).textContent = settings.title;
        var legend = div.appendChild(document.createElement("div"));
        series.forEach(function (serie, i) {
            var key = legend.appendChild(document.createElement("span"));
            key.textContent = "\u25a0 " + (serie.title || serie.name) + " ";
            key.style.color = Cyan.Chart.COLORS[i % Cyan.Chart.COLORS.length];
        });
        records.forEach(function (record) {
            series.forEach(function (serie) {
                max = Math.max(max, Math.abs(record[serie.name]) || 0);
            });
        });
        var table = div.appendChild(document.createElement("table"));
        table.style.width = "100%";
        records.forEach(function (record) {
            var tr = table.insertRow(-1);
            tr.appendChild(document.createElement("th")).textContent = record[settings.category];
            var td = tr.insertCell(-1);
            td.style.width = "100%";
            series.forEach(function (serie, i) {
                var value = record[serie.name], bar = td.appendChild(document.createElement("div"));
                bar.textContent = value == null ? "" : value;
                bar.title = (serie.title || serie.name) + ": " + bar.textContent;
                bar.style.cssText = "color:#fff;white-space:nowrap;margin:1px 0;background:" + Cyan.Chart.COLORS[i % Cyan.Chart.COLORS.length]
                    + ";width:" + (max ? Math.abs(value || 0) / max * 100 : 0) + "%";
            });
        });
    }
};
