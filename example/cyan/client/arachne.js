/*
 * arachne.js: the client half of arachne, imported by every action page after base.js. The page
 * head sets its settings and the page end its form. The stubs that the server writes for the page
 * methods call doGet, doPost, doPut, doDelete or comet with the method's URL, their arguments,
 * the result type (page 0, file 1, script 2, object 3) and the object they belong to.
 *
 * A stub takes the method's parameters, then optionally a callback for the answer: a function, or
 * {callback, error, wait, headers}. A call sends the parameters by name, the form (the page's, or
 * the stub's object) by property path and the page's named fields, and hands the answer to the
 * callback, or an error to the error callback or errorHandler. A page or file method called
 * without a callback opens its URL with the parameters instead.
 */
(function () {
    Cyan.Arachne = {
        /* Settings that the page head writes. */
        uriSeparator: "!",
        postfix: "do",
        contextPath: "",
        checkCsrf: false,
        fileMaxSize: -1,
        /* The page's form, written at the page end. */
        form: {},

        doGet: function (url, args, type, obj) {
            call("GET", url, args, type, obj);
        },
        doPost: function (url, args, type, obj) {
            call("POST", url, args, type, obj);
        },
        doPut: function (url, args, type, obj) {
            call("PUT", url, args, type, obj);
        },
        doDelete: function (url, args, type, obj) {
            call("DELETE", url, args, type, obj);
        },
        /* A comet method: its callback gets each message that the server pushes. */
        comet: function (url, args, obj) {
            call("GET", url, args, 4, obj);
        },

        /* Opens the URL (the redirect attribute of a tag). */
        redirect: function (url) {
            location.href = url;
        },
        /* Shows the message beside the field that the component names, or in an alert. */
        message: function (message, component) {
            show(message, component, "cyan-message");
        },
        error: function (message, component) {
            show(message, component, "cyan-error");
        },
        /* The error that a failed call answers; a missing component or log comes as "null". */
        createError: function (message, component, log) {
            return {error$: true, message: message, component: component == "null" ? null : component, log: log == "null" ? null : log};
        },
        /* Shows the error of a call that has no error callback. */
        errorHandler: function (error) {
            Cyan.Arachne.error(error.message, error.component);
        }
    };

    var utils = {};

    /* The URL with the context path and the URL transformer's prefix. */
    function link(url) {
        if (url.charAt(0) != "/")
            return url;
        url = Cyan.Arachne.contextPath + url;
        var prefix = Cyan.urlTransformParm;
        return typeof prefix == "string" && url != prefix && url.indexOf(prefix + "/") != 0 ? prefix + url : url;
    }

    function encode(params) {
        return params.map(function (p) {
            return encodeURIComponent(p[0]) + "=" + encodeURIComponent(p[1]);
        }).join("&");
    }

    /* An answer as a value: script is run, an object is read as the script the ajax header asks for. */
    function evaluate(text, script) {
        if (script)
            return (0, eval)(text);
        return /\S/.test(text) ? (0, eval)("(" + text + ")") : null;
    }

    function fail(options, error) {
        (options.error || Cyan.Arachne.errorHandler)(error);
    }

    function show(message, component, cls) {
        var field = component && (document.getElementsByName(component)[0] || document.getElementById(component));
        if (!field)
            return alert(message);
        var span = document.getElementById("cyan-msg-" + component);
        if (!span) {
            span = document.createElement("span");
            span.id = "cyan-msg-" + component;
            field.parentNode.insertBefore(span, field.nextSibling);
        }
        span.className = cls;
        span.style.color = cls == "cyan-error" ? "red" : "";
        span.textContent = " " + message;
    }

    /* A parameter value: files apart, simple arrays repeated, other objects as JSON. */
    function addArg(params, files, name, value) {
        if (value == null)
            return;
        if (value instanceof HTMLInputElement && value.type == "file")
            value = value.files;
        if (value instanceof Blob)
            files.push([name, value]);
        else if (value instanceof FileList)
            [].forEach.call(value, function (file) {
                files.push([name, file]);
            });
        else if (Array.isArray(value) && !value.some(function (v) { return v && typeof v == "object"; }))
            value.forEach(function (v) {
                params.push([name, v]);
            });
        else if (value instanceof Date)
            params.push([name, value.getTime()]);
        else
            params.push([name, typeof value == "object" ? JSON.stringify(value) : value]);
    }

    /* Adds the form as parameters named by property path (a.b, list[0].c), functions left out. */
    function addForm(params, prefix, value) {
        if (value == null || typeof value == "function")
            return params;
        if (value instanceof Date)
            value = value.getTime();
        if (typeof value != "object")
            params.push([prefix, value]);
        else if (Array.isArray(value) && !value.some(function (v) { return v && typeof v == "object"; }))
            value.forEach(function (v) {
                params.push([prefix, v]);
            });
        else
            for (var key in value)
                addForm(params, Array.isArray(value) ? prefix + "[" + key + "]" : prefix ? prefix + "." + key : key, value[key]);
        return params;
    }

    /* The page's named fields but files; those with the attribute "encrypted" are named in encrypteds. */
    function addFields(params, encrypteds) {
        var fields = document.querySelectorAll("input[name],select[name],textarea[name]");
        [].forEach.call(fields, function (field) {
            if (field.disabled || /^(button|submit|reset|image|file)$/.test(field.type))
                return;
            if (field.hasAttribute("encrypted") && encrypteds.indexOf(field.name) < 0)
                encrypteds.push(field.name);
            if (field.multiple)
                [].forEach.call(field.selectedOptions, function (option) {
                    params.push([field.name, option.value]);
                });
            else if (!/^(checkbox|radio)$/.test(field.type) || field.checked)
                params.push([field.name, field.value]);
            else
                params.push([field.name, null]);
        });
    }

    /* The groups of parameters in one, without the names of earlier groups; a null value only takes its name. */
    function merge(groups) {
        var result = [], taken = {};
        groups.forEach(function (group) {
            var names = {};
            group.forEach(function (p) {
                if (!taken[p[0]]) {
                    names[p[0]] = true;
                    if (p[1] !== null)
                        result.push(p);
                }
            });
            Object.assign(taken, names);
        });
        return result;
    }

    /* Answers to fn the value of a PageUtils service, asked for once; fn(null) without a name. */
    function util(name, arg, fn) {
        if (!name || name + arg in utils)
            return fn(name ? utils[name + arg] : null);
        var xhr = new XMLHttpRequest(), a = Cyan.Arachne;
        xhr.open("GET", link("/net/galnenia/arachne/PageUtils" + a.uriSeparator + name + "." + a.postfix + "?$0=" + encodeURIComponent(arg)));
        xhr.setRequestHeader("Accept", "application/json");
        xhr.onloadend = function () {
            fn(utils[name + arg] = xhr.status == 200 ? JSON.parse(xhr.responseText) : null);
        };
        xhr.send();
    }

    function pow(b, e, n) {
        var r = 1n;
        for (b %= n; e > 0n; e >>= 1n, b = b * b % n)
            if (e & 1n)
                r = r * b % n;
        return r;
    }

    /* RSA with PKCS#1 v1.5 padding under the server's public key (base64 modulus, exponent 65537). */
    function encrypt(text, modulus) {
        var bytes = new TextEncoder().encode(text), raw = atob(modulus), n = 0n, out = "";
        for (var i = 0; i < raw.length; i++)
            n = n * 256n + BigInt(raw.charCodeAt(i));
        var k = (n.toString(16).length + 1) >> 1, offset = 0;
        do {
            var data = bytes.subarray(offset, offset + k - 11), pad = crypto.getRandomValues(new Uint8Array(k - data.length - 3));
            var m = 2n, c, block = "";
            pad.forEach(function (b) {
                m = m * 256n + BigInt(b || 1);
            });
            m *= 256n;
            data.forEach(function (b) {
                m = m * 256n + BigInt(b);
            });
            for (c = pow(m, 65537n, n), i = 0; i < k; i++, c /= 256n)
                block = String.fromCharCode(Number(c % 256n)) + block;
            out += block;
            offset += k - 11;
        } while (offset < bytes.length);
        return btoa(out);
    }

    /*
     * Shows the server's progress of an upload in a progress bar after the file field (or at the
     * page end); answers the function that ends it, which fills the bar or, on failure, takes it away.
     */
    function watch(progressId, input) {
        var bar = input && input.nextSibling, done = false, a = Cyan.Arachne;
        var url = link("/net/galnenia/arachne/PageUtils" + a.uriSeparator + "getProgressInfo." + a.postfix + "?$0=" + progressId);
        if (!bar || bar.tagName != "PROGRESS")
            bar = input ? input.parentNode.insertBefore(document.createElement("progress"), input.nextSibling)
                : document.body.appendChild(document.createElement("progress"));
        bar.removeAttribute("value");
        (function poll() {
            var xhr = new XMLHttpRequest();
            xhr.open("GET", url);
            xhr.setRequestHeader("Accept", "application/json");
            xhr.onloadend = function () {
                var info = xhr.status == 200 ? JSON.parse(xhr.responseText) : null;
                if (!done && info && info.total) {
                    bar.max = info.total;
                    bar.value = info.uploaded;
                    bar.title = info.fileName + ": " + info.uploaded + " / " + info.total;
                }
                if (!done)
                    setTimeout(poll, 200);
            };
            xhr.send();
        })();
        return function (ok) {
            done = true;
            if (ok)
                bar.value = bar.max;
            else
                bar.parentNode.removeChild(bar);
        };
    }

    /* Opens the URL of a page or file method, by GET or by a posted form. */
    function open(method, url, params) {
        if (method == "GET")
            return location.href = url + (params.length ? (url.indexOf("?") < 0 ? "?" : "&") + encode(params) : "");
        var form = document.createElement("form");
        form.method = "post";
        form.action = url;
        params.forEach(function (p) {
            var input = form.appendChild(document.createElement("input"));
            input.type = "hidden";
            input.name = p[0];
            input.value = p[1];
        });
        document.body.appendChild(form).submit();
    }

    function send(method, url, params, files, headers, type, options, input) {
        var xhr = new XMLHttpRequest(), body = null, stop, seen = 0;
        if (files.length) {
            var progressId = Math.random().toString(36).substring(2);
            url += (url.indexOf("?") < 0 ? "?" : "&") + "$progressId$=" + progressId;
            body = new FormData();
            params.concat(files).forEach(function (p) {
                body.append(p[0], p[1]);
            });
            method = "POST";
            stop = watch(progressId, input);
        } else if (method == "POST") {
            body = encode(params);
            headers["Content-Type"] = "application/x-www-form-urlencoded";
        } else if (params.length) {
            url += (url.indexOf("?") < 0 ? "?" : "&") + encode(params);
        }
        xhr.open(method, url);
        headers.Accept = type == 2 ? "text/javascript" : type == 0 ? "text/html" : "application/json";
        if (type > 1)
            headers.ajax = "true";
        for (var name in headers)
            xhr.setRequestHeader(name, headers[name]);
        if (type != 4) {
            // a new call takes away the messages of the last one
            [].forEach.call(document.querySelectorAll("[id^='cyan-msg-']"), function (span) {
                span.parentNode.removeChild(span);
            });
            if (options.wait !== false)
                document.body.style.cursor = "wait";
        }

        // hands each answer, or each line of a comet stream, to the callback
        function answer(text) {
            var result;
            try {
                result = type == 0 ? text : evaluate(text, type == 2);
            } catch (e) {
                result = Cyan.Arachne.createError(e.message, "null", "null");
            }
            deliver(result);
        }
        function deliver(result) {
            if (stop)
                stop(!(result && result.error$));
            if (result && result.error$)
                fail(options, result);
            else if (options.callback)
                options.callback(result);
        }
        function lines() {
            var text = xhr.responseText, end;
            while ((end = text.indexOf("\n", seen)) >= 0) {
                if (/\S/.test(text.substring(seen, end)))
                    answer(text.substring(seen, end));
                seen = end + 1;
            }
        }
        if (type == 4)
            xhr.onprogress = lines;
        xhr.onloadend = function () {
            document.body.style.cursor = "";
            if (xhr.status == 0 || xhr.status >= 400)
                deliver(Cyan.Arachne.createError(/html/.test(xhr.getResponseHeader("Content-Type")) || !xhr.responseText
                    ? xhr.status + " " + xhr.statusText : xhr.responseText, "null", "null"));
            else if (type == 4) {
                lines();
                if (seen < xhr.responseText.length)
                    answer(xhr.responseText.substring(seen));
            } else
                answer(xhr.responseText);
        };
        xhr.send(body);
    }

    /* A call from a stub: args are its arguments, whose own names it takes from the stub. */
    function call(method, url, args, type, obj) {
        var stub = args.callee, n = stub ? stub.length : args.length, last = args[n];
        var options = typeof last == "function" ? {callback: last} : last || {};
        var names = stub ? String(stub).replace(/^[^(]*\(([^)]*)\)[\s\S]*$/, "$1").split(",") : [];
        var used = {}, params = [], files = [], encrypteds = [], input = null, i;
        names = names.map(function (name, i) {
            return name.trim() || "$" + i;
        });
        // the URL's ${name} placeholders take their arguments
        url = link(url.replace(/\$\{([^}]*)\}/g, function (s, name) {
            var i = /^\$\d+$/.test(name) ? +name.substring(1) : names.indexOf(name);
            used[i] = true;
            return encodeURIComponent(args[i] == null ? "" : args[i]);
        }));
        for (i = 0; i < n; i++) {
            if (!used[i])
                addArg(params, files, names[i] || "$" + i, args[i]);
            if (args[i] instanceof HTMLInputElement && args[i].type == "file")
                input = args[i];
        }
        var max = stub && stub.fileMaxSize || Cyan.Arachne.fileMaxSize, size = 0;
        files.forEach(function (f) {
            size += f[1].size;
        });
        if (max > 0 && size > max)
            return fail(options, Cyan.Arachne.createError("The file of " + size + " bytes is over the limit of " + max + " bytes", "null", "null"));
        // the arguments first, then the page's fields, then the form: a name given earlier wins
        if (type > 1 || options.callback) {
            var fields = [];
            addFields(fields, encrypteds);
            params = merge([params, fields, addForm([], "", obj === undefined ? Cyan.Arachne.form : obj)]);
        }
        var headers = Object.assign({}, options.headers);
        util(encrypteds.length ? "getEncryptModulus" : null, "", function (modulus) {
            if (modulus) {
                params.forEach(function (p) {
                    if (encrypteds.indexOf(p[0]) >= 0)
                        p[1] = encrypt(String(p[1]), modulus);
                });
                headers.encrypteds = encrypteds.join(",");
                headers["encrypt-modulus"] = modulus;
            }
            util(method != "GET" && Cyan.Arachne.checkCsrf ? "getCookie" : null, "csrf_token", function (token) {
                if (token)
                    params.push(["csrf_token", token]);
                if (type > 1 || options.callback)
                    send(method, url, params, files, headers, type, options, input);
                else
                    open(method, url, params);
            });
        });
    }
})();
