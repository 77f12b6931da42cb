// Funktionen, die das generierte Fragen-HTML aufruft, und das Laden einer Frage auf den Seiten index/indexSession

/** Bild in einem neuen Fenster öffnen */
function openImg(url) {
    window.open(url, '_blank');
}

/** Dokument nr der Frage öffnen (ohne Web-Pfad ist das Dokument nicht am Server verfügbar) */
function openDocument(nr) {
    alert('Dokument ' + nr + ' ist nicht verfügbar.');
}

/** Kontextmenüs der Plugins: diese Seiten bieten keine an */
function initPluginContextMenues(str) {
}

/** lädt die im Element #question angegebene Frage und zeigt den HTML-Text ihrer Teilfragen */
function loadQuestion() {
    var div = document.getElementById('question');
    if (!div) return;
    var out = document.getElementById('questionHtml');
    var ds = document.getElementById('dsNr').value || 0;
    var headers = {};
    // die Sitzungsseite trägt das JWT des Logins am body
    if (document.body.dataset.token) headers['Authorization'] = 'Bearer ' + document.body.dataset.token;
    fetch(div.dataset.service + '?idQuestion=' + encodeURIComponent(div.dataset.id) + '&dsNr=' + ds, {headers: headers})
        .then(function (r) { return r.json(); })
        .then(function (d) {
            var a = d && d.data ? d.data.angabe : null;
            if (!a) { out.textContent = (d && d.msg) ? d.msg : 'Fehler beim Laden der Frage'; return; }
            var html = '';
            (a.subQuestions || []).forEach(function (sq) { html += '<div class="subquestion">' + (sq.htmlText || '') + '</div>'; });
            out.innerHTML = html;
        })
        .catch(function (e) { out.textContent = 'Fehler beim Laden der Frage: ' + e; });
}
