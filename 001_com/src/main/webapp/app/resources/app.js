/*
 * The console pages' requests that a plain form cannot make.
 * - A form with data-send="json" posts its fields as a JSON object: "a.b" nests an object,
 *   "a[]" collects a list (checkboxes). On a field, data-lines sends a textarea's lines as a
 *   list, data-number a number, data-json its value parsed (an empty list or object), and
 *   data-optional leaves it out when empty. data-send="form" and "multipart" post the fields
 *   themselves. data-method sets the verb, data-accept the Accept header, a button's
 *   formaction the url. The answer's redirectTo is followed; otherwise its message (or text)
 *   is shown under the form.
 * - An element with data-load="url" shows the JSON at that url: the list named by data-rows
 *   as a table of the data-columns (dotted paths), or else the whole answer.
 */
(function () {
    var context = document.body.getAttribute('data-context');
    var headers = {'X-Requested-With': 'XMLHttpRequest', 'Accept': 'application/json'};

    function put(target, name, value) {
        var parts = name.split('.');
        while (parts.length > 1) {
            var part = parts.shift();
            target = target[part] = target[part] || {};
        }
        var key = parts[0];
        if (key.slice(-2) === '[]') {
            key = key.slice(0, -2);
            target[key] = target[key] || [];
            if (value !== null) { target[key].push(value); }
        } else {
            target[key] = value;
        }
    }

    function jsonBody(form) {
        var body = {};
        Array.prototype.forEach.call(form.elements, function (element) {
            if (!element.name || element.disabled || element.type === 'submit') { return; }
            var value = element.value;
            if (value === '' && element.hasAttribute('data-optional')) { return; }
            if ((element.type === 'checkbox' || element.type === 'radio') && !element.checked) {
                value = null;
                if (element.name.slice(-2) !== '[]') { return; }
            } else if (element.hasAttribute('data-lines')) {
                value = value.split('\n').map(function (line) { return line.trim(); }).filter(Boolean);
            }
            if (element.hasAttribute('data-json')) { value = JSON.parse(value); }
            if (value !== null && element.hasAttribute('data-number')) { value = value === '' ? null : Number(value); }
            put(body, element.name, value);
        });
        return JSON.stringify(body);
    }

    function show(form, text) {
        var output = form.querySelector('.result');
        if (!output) {
            output = form.appendChild(document.createElement('pre'));
            output.className = 'result';
        }
        output.textContent = text;
    }

    document.addEventListener('submit', function (event) {
        var form = event.target, mode = form.getAttribute('data-send');
        if (!mode || event.defaultPrevented) { return; }
        event.preventDefault();
        var options = {method: form.getAttribute('data-method') || 'POST', credentials: 'same-origin',
            headers: {'X-Requested-With': 'XMLHttpRequest', 'Accept': form.getAttribute('data-accept') || 'application/json'}};
        if (mode === 'json') {
            options.headers['Content-Type'] = 'application/json';
            options.body = jsonBody(form);
        } else if (mode === 'multipart') {
            options.body = new FormData(form);
        } else {
            options.body = new URLSearchParams(new FormData(form));
        }
        var submitter = event.submitter;
        fetch((submitter && submitter.getAttribute('formaction')) || form.action, options).then(function (response) { return response.text(); }).then(function (text) {
            var data = null;
            try { data = JSON.parse(text); } catch (e) { data = null; }
            if (data && data.redirectTo && data.messageType !== 'error') {
                window.location.href = context + data.redirectTo;
                return;
            }
            var version = /versionId="(\d+)"/.exec(text);
            if (version && form.elements.versionId) { form.elements.versionId.value = version[1]; }
            show(form, data && data.message ? data.message + (data.errors ? '\n' + JSON.stringify(data.errors) : '') : text);
        });
    });

    function value(row, path) {
        return path.split('.').reduce(function (object, key) { return object == null ? null : object[key]; }, row);
    }

    Array.prototype.forEach.call(document.querySelectorAll('[data-load]'), function (element) {
        fetch(element.getAttribute('data-load'), {headers: headers, credentials: 'same-origin'})
            .then(function (response) { return response.json(); })
            .then(function (data) {
                var rows = element.getAttribute('data-rows');
                if (!rows) {
                    element.textContent = JSON.stringify(data, null, 2);
                    return;
                }
                var columns = element.getAttribute('data-columns').split(','), link = element.getAttribute('data-link');
                var table = document.createElement('table'), head = table.insertRow();
                columns.forEach(function (column) { head.insertCell().textContent = column; });
                (data[rows] || []).forEach(function (row) {
                    var line = table.insertRow();
                    columns.forEach(function (column, index) {
                        var cell = line.insertCell(), text = value(row, column);
                        if (index === 0 && link) {
                            var anchor = cell.appendChild(document.createElement('a'));
                            anchor.href = link + text;
                            anchor.textContent = text;
                        } else {
                            cell.textContent = text == null ? '' : text;
                        }
                    });
                });
                element.textContent = '';
                element.appendChild(table);
            })
            .catch(function (error) { element.textContent = String(error); });
    });
})();
