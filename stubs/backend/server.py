"""Stand-in for the SDK's config and events backend (init, fetchStrategy and analytics events).

Run from the project root:
    python3 stubs/backend/server.py [--host 127.0.0.1] [--port 8080] [--config stubs/backend/config.json] [--events-log FILE]
Port 0 picks a free port; the first stdout line is `listening on http://HOST:PORT`.
"""
import argparse
import hashlib
import json
import os
import re
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CONFIG_PATH = re.compile(r"^/smartfloors/v1/apps/([^/]+)/(init|fetchStrategy)$")
FORMATS = ("interstitial", "rewarded")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def in_holdout(user_id, share):
    digest = hashlib.sha256(user_id.encode("utf-8")).digest()
    return int.from_bytes(digest[:8], "big") / 2.0 ** 64 < share


def check_device(body):
    if not isinstance(body.get("userId"), str) or not isinstance(body.get("device"), dict):
        raise ApiError(400, "userId and device are required")


def init_response(app, body):
    check_device(body)
    return {
        "inHoldout": in_holdout(body["userId"], float(app.get("holdoutShare", 0))),
        "adUnitsRegistered": app.get("adUnitsRegistered", {}),
        "applovin": app.get("applovin", {}),
        "levelplay": app.get("levelplay", {}),
    }


def strategy_response(app, body):
    check_device(body)
    if not isinstance(body.get("requestId"), str):
        raise ApiError(400, "requestId is required")
    answer = {}
    for fmt in FORMATS:
        strategy = app.get("strategy", {}).get(fmt)
        if strategy is None:
            continue
        units = []
        for unit in strategy.get("adUnits", []):
            out = {
                "adUnitId": unit["adUnitId"],
                "bidFloor": float(unit.get("bidFloor", 0.0)),
                "isFallback": bool(unit.get("isFallback", False)),
                "inCooldownGroup": bool(unit.get("inCooldownGroup", False)),
            }
            if unit.get("overrideBidFloor") is not None:
                out["overrideBidFloor"] = float(unit["overrideBidFloor"])
            units.append(out)
        answer[fmt] = {"adUnits": units, "cooldownSeconds": int(strategy.get("cooldownSeconds", 20))}
    return answer


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def do_POST(self):
        try:
            status, answer = 200, self.route()
        except ApiError as e:
            status, answer = e.status, {"error": str(e)}
        data = json.dumps(answer).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length).decode("utf-8"))
        except ValueError:
            raise ApiError(400, "body is not valid JSON")
        if not isinstance(body, dict):
            raise ApiError(400, "body must be a JSON object")
        return body

    def app_for(self, app_id):
        app = self.server.config["apps"].get(app_id)
        if app is None:
            raise ApiError(404, "unknown app: %s" % app_id)
        if self.headers.get("X-API-KEY") != app["apiKey"]:
            raise ApiError(401, "invalid API key")
        return app

    def route(self):
        path = self.path.split("?", 1)[0]
        match = CONFIG_PATH.match(path)
        if match:
            app = self.app_for(match.group(1))
            body = self.read_body()
            return init_response(app, body) if match.group(2) == "init" else strategy_response(app, body)
        if path == "/analytics/v1/events":
            return self.events()
        raise ApiError(404, "not found: %s" % path)

    def events(self):
        if not self.headers.get("X-API-KEY"):
            raise ApiError(401, "missing API key")
        events = self.read_body().get("events")
        if not isinstance(events, list):
            raise ApiError(400, "events must be a list")
        for event in events:
            if not isinstance(event, dict) or not isinstance(event.get("type"), str) \
                    or not isinstance(event.get("appId"), str):
                raise ApiError(400, "each event needs a type and an appId")
            self.app_for(event["appId"])
        lines = "".join(json.dumps(event) + "\n" for event in events)
        with self.server.log_lock, open(self.server.events_log, "a", encoding="utf-8") as log:
            log.write(lines)
        return {"accepted": len(events)}


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Config and events backend stand-in")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--config", default=os.path.join(here, "config.json"))
    parser.add_argument("--events-log", default=os.path.join(tempfile.gettempdir(), "backend-events.log"))
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    with open(args.config, encoding="utf-8") as f:
        server.config = json.load(f)
    server.events_log = args.events_log
    server.log_lock = threading.Lock()
    host, port = server.server_address[:2]
    print("listening on http://%s:%d" % (host, port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
