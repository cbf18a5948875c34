document.body.insertAdjacentHTML("beforeend", "<p class=\"loaded\">lib/nested.js arrived through XLoadJS</p>");
