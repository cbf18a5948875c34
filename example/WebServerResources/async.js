document.body.insertAdjacentHTML("beforeend", "<p class=\"loaded\">async.js arrived through XLoadJS</p>");
