// Run by ScriptServlet for /api/sum.js: the JSON body's fields are the script's variables.
var result = { sum: Number(a) + Number(b), by: "nashorn" };
result;
