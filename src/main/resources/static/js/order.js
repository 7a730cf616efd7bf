// Shutdown and startup order screens: move, add and renumber rows; read the progress of a run.
function up(b) { var r = b.closest('tr'); if (r.previousElementSibling) r.parentNode.insertBefore(r, r.previousElementSibling); }
function add() { var t = document.getElementById(document.getElementById('addRow').value); if (t) document.getElementById('rows').appendChild(t.content.cloneNode(true)); }
function renumber() { document.querySelectorAll('#rows tr').forEach(function (r, i) { r.querySelectorAll('[name]').forEach(function (e) { e.name = e.name.replace(/\[\d+\]/, '[' + i + ']'); }); }); }
function poll(url, messageId, running) {
    fetch(url).then(function (r) { return r.json(); }).then(function (d) {
        document.getElementById(messageId).textContent = d.message || '';
        ['processingTime', 'maxTime'].forEach(function (k) { var e = document.getElementById(k); if (e) e.textContent = d[k]; });
        var g = document.getElementById('gantt'); g.innerHTML = '';
        d.ganttDataList.forEach(function (row) {
            var tr = g.insertRow(), bars = tr.insertCell(); tr.insertCell(0).textContent = row.name.replace('<br>', '');
            row.series.forEach(function (s) {
                var b = document.createElement('div'); b.textContent = (s.name || '').replace('<br>', '') + ' ' + s.start + '-' + s.end;
                b.style.cssText = 'background:' + s.color + ';margin-left:' + (s.start * 8) + 'px;width:' + (Math.max(s.end - s.start + 1, 1) * 8 + 80) + 'px';
                bars.appendChild(b);
            });
        });
        if (running.indexOf(d.message) >= 0) setTimeout(function () { poll(url, messageId, running); }, 3000);
    });
}
