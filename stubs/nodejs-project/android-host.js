// Stand-in for the web game's LAN host server, run as `node android-host.js <dataDir>`:
// it answers only the health probe that LanHostPlugin sends.
const http = require('http');

http.createServer((request, response) => {
  if (request.method === 'GET' && request.url === '/api/health') {
    response.writeHead(200, { 'Content-Type': 'application/json' });
    response.end(JSON.stringify({ ok: true, app: 'ludoroam' }));
  } else {
    response.writeHead(404);
    response.end();
  }
}).listen(4173);
