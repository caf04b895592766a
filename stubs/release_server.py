#!/usr/bin/env python3
"""Stand-in for GitHub's releases API, on loopback: answers <any repo>/releases/latest with a
release JSON built from the APK file it is given (tag from the arguments, size from the file, the
download address pointing back at itself) and serves that file; anything else is 404.

    python3 stubs/release_server.py <apk> <tag> [port]    (port 5289 by default)

Point the app at it with the system property aanext.release_server=http://localhost:<port>."""
import http.server
import json
import os
import sys

APK, TAG = sys.argv[1], sys.argv[2]
PORT = int(sys.argv[3]) if len(sys.argv) > 3 else 5289
NAME = os.path.basename(APK)


class Releases(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.startswith("/repos/") and self.path.endswith("/releases/latest"):
            body = json.dumps({"tag_name": TAG, "body": "Release " + TAG, "assets": [{
                "name": NAME, "size": os.path.getsize(APK),
                "browser_download_url": "http://localhost:%d/download/%s" % (PORT, NAME)}]}).encode()
            kind = "application/json"
        elif self.path == "/download/" + NAME:
            with open(APK, "rb") as f:
                body = f.read()
            kind = "application/vnd.android.package-archive"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.HTTPServer(("localhost", PORT), Releases).serve_forever()
