#!/usr/bin/env python3
"""Stand-in for the app's own backend (Prefs.serverUrl), used by the app's start and its tests.

Serves what PracticeApi and ClaimApi call, as JSON over HTTP on 127.0.0.1:
  POST /api/polish    {text, prompt, brand_context} -> {text}: polished by plain rules, not by a model.
  POST /api/claim/bind {tid, eid, device_id, device_name} -> {ok, token, employee_name, tenant_name, tenant_brand}
  then, with "Authorization: Bearer <token>" and "X-Tid":
  GET  /api/claim/status, GET /api/claim/pending, POST /api/claim/claim | complete | backfill | unbind,
  GET  /media/<file> (a material's video).
Tenants, employees and materials come from seed.json beside this file; bindings, tokens, claims,
completions and backfilled URLs are kept in memory while it runs.
Usage: python3 backend.py [port]   (default 8765). EVNEZA_API_KEY, when set, must match the Bearer key.
"""
import json, os, re, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

HERE = Path(__file__).resolve().parent
SEED = json.loads((HERE / "seed.json").read_text(encoding="utf-8"))
TENANTS = {t["tid"]: t for t in SEED["tenants"]}
BINDINGS = {}       # token -> {tid, eid, device_id, device_name}
CLAIMS = {}         # (tid, eid, material id) -> {state, published_url, platform}
LOCK = threading.Lock()

FILLERS = ["嗯", "啊", "呃", "额", "那个", "就是说", "怎么说呢", "对吧", "是吧", "其实吧", "说实话"]
HEDGES = ["我觉得", "可能", "也许", "大概", "好像", "似乎", "或许"]
PRECISE = {"很好": "出色", "很多": "大量", "很快": "迅速", "很大": "显著", "很小": "细微",
           "重要": "关键", "东西": "成果", "问题": "症结", "开心": "欣喜", "难过": "失落"}


def polish(text, prompt):
    """Drops fillers and hedges, swaps vague words for precise ones, tidies the punctuation."""
    out = text
    for w in FILLERS + HEDGES:
        out = out.replace(w, "")
    for vague, precise in PRECISE.items():
        out = out.replace(vague, precise)
    out = re.sub(r"[ \t]+", " ", out)
    out = re.sub(r"[，,]{2,}", "，", out)
    out = re.sub(r"(^|\n)[，,、\s]+", r"\1", out).strip()
    if out and out[-1] not in "。！？!?.…":
        out += "。"
    # A custom prompt asking for brevity keeps only the first sentences.
    if prompt and ("简短" in prompt or "精简" in prompt):
        out = "".join(re.findall(r"[^。！？]*[。！？]", out)[:2]) or out
    return out


def material_items(tid, eid):
    items = []
    for m in TENANTS[tid]["materials"]:
        c = CLAIMS.get((tid, eid, m["id"]), {})
        items.append({"material_id": m["id"], "title": m["title"], "publish_text": m["publish_text"],
                      "state": c.get("state", "pending"), "published_url": c.get("published_url", "")})
    return items


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def binding(self):
        """The caller's binding from its token and tenant id, or None (answered with 401)."""
        auth = self.headers.get("Authorization", "")
        b = BINDINGS.get(auth[7:]) if auth.startswith("Bearer ") else None
        if b is None or b["tid"] != self.headers.get("X-Tid"):
            self.send_json(401, {"ok": False, "error": "登录已失效，请重新扫码绑定"})
            return None
        return b

    def material(self, b, mid):
        m = next((m for m in TENANTS[b["tid"]]["materials"] if m["id"] == mid), None)
        if m is None:
            self.send_json(404, {"ok": False, "error": "素材不存在"})
        return m

    def do_GET(self):
        if self.path.startswith("/api/claim/") or self.path.startswith("/media/"):
            b = self.binding()
            if b is None:
                return
            with LOCK:
                items = material_items(b["tid"], b["eid"])
            if self.path == "/api/claim/status":
                count = lambda st: sum(1 for i in items if i["state"] == st)
                return self.send_json(200, {"ok": True, "employee_name": next(e["name"] for e in TENANTS[b["tid"]]["employees"] if e["eid"] == b["eid"]),
                                            "tenant_name": TENANTS[b["tid"]]["name"], "pending": count("pending"),
                                            "claimed": count("claimed"), "completed": count("completed")})
            if self.path == "/api/claim/pending":
                return self.send_json(200, {"ok": True, "items": items})
            name = self.path[len("/media/"):]
            if self.path.startswith("/media/") and any(m["video"] == name for m in TENANTS[b["tid"]]["materials"]):
                data = (HERE / "media" / name).read_bytes()
                self.send_response(200)
                self.send_header("Content-Type", "video/mp4")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                return self.wfile.write(data)
        self.send_json(404, {"ok": False, "error": "not found"})

    def do_POST(self):
        if self.path == "/api/claim/bind":
            b = self.body()
            t = TENANTS.get(str(b.get("tid", "")))
            e = next((e for e in t["employees"] if e["eid"] == b.get("eid")), None) if t else None
            if e is None:
                return self.send_json(404, {"ok": False, "error": "绑定码无效：找不到该企业或员工"})
            token = secrets.token_hex(16)
            with LOCK:
                BINDINGS[token] = {"tid": t["tid"], "eid": e["eid"], "device_id": b.get("device_id", ""), "device_name": b.get("device_name", "")}
            return self.send_json(200, {"ok": True, "token": token, "employee_name": e["name"],
                                        "tenant_name": t["name"], "tenant_brand": t.get("brand", "")})
        if self.path.startswith("/api/claim/"):
            b = self.binding()
            if b is None:
                return
            req = self.body()
            if self.path == "/api/claim/unbind":
                with LOCK:
                    BINDINGS.pop(self.headers["Authorization"][7:], None)
                return self.send_json(200, {"ok": True})
            m = self.material(b, str(req.get("material_id", "")))
            if m is None:
                return
            key = (b["tid"], b["eid"], m["id"])
            with LOCK:
                c = CLAIMS.setdefault(key, {"state": "pending"})
                if self.path == "/api/claim/claim":
                    if c["state"] == "pending":
                        c["state"] = "claimed"
                    return self.send_json(200, {"ok": True, "video_url": "media/" + m["video"], "publish_text": m["publish_text"]})
                if self.path == "/api/claim/complete":
                    c["state"] = "completed"
                    return self.send_json(200, {"ok": True})
                if self.path == "/api/claim/backfill":
                    url = str(req.get("url", ""))
                    if not url.startswith("http"):
                        return self.send_json(400, {"ok": False, "error": "链接格式不对"})
                    c.update(published_url=url, platform=str(req.get("platform", "")))
                    return self.send_json(200, {"ok": True})
        if self.path == "/api/polish":
            key = os.environ.get("EVNEZA_API_KEY", "")
            if key and self.headers.get("Authorization", "") != "Bearer " + key:
                return self.send_json(401, {"error": "bad api key"})
            b = self.body()
            text = str(b.get("text", "")).strip()
            if not text:
                return self.send_json(400, {"error": "text empty"})
            return self.send_json(200, {"text": polish(text, str(b.get("prompt", "")))})
        self.send_json(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
