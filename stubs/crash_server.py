#!/usr/bin/env python3
"""Stand-in for the remote crash server, which can't be had here.
Usage: crash_server.py REPORTS_FILE [PORT]. Listens on 127.0.0.1, port 5001 by default.
POST /api/crash-reports with a JSON report: appends it as one line to REPORTS_FILE,
prints it and answers 201; another path gets 404."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/crash-reports":
            return self.send_error(404)
        report = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        line = json.dumps(report)
        with open(sys.argv[1], "a") as out:
            out.write(line + "\n")
        print(line, flush=True)
        self.send_response(201)
        self.end_headers()


HTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 5001), Handler).serve_forever()
