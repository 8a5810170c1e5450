// Writes the web app into build/www, as the webpack builds of a real application would.
const fs = require('fs');
fs.mkdirSync('build/www', { recursive: true });
fs.writeFileSync('build/www/index.html', `<html><body>example (${process.argv[2]})</body></html>\n`);
