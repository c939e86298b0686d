#!/usr/bin/env python3
"""Stand-in for the app's own backend (Prefs.serverUrl), used by the app's start and its tests.

Serves what PracticeApi and ClaimApi call, as JSON over HTTP on 127.0.0.1:
  POST /api/polish    {text, prompt, brand_context} -> {text}: polished by plain rules, not by a model.
Usage: python3 backend.py [port]   (default 8765). EVNEZA_API_KEY, when set, must match the Bearer key.
"""
import json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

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

    def do_POST(self):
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
