document.body.insertAdjacentHTML("beforeend", "<p class=\"loaded\">main.js arrived through XJavaScript</p>");
