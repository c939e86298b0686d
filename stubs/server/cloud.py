#!/usr/bin/env python3
"""Stand-in for the three outside cloud services the app calls, used by the app's tests and start:
  - api.xfyun.cn               iFlytek long-audio transcription (submit + result)
  - openspeech.bytedance.com   Volcengine AUC transcription (submit + query)
  - api.minimax.chat           MiniMax text-to-speech (t2a_v2)
The clients stay as written; the JVM reaches this server through a hosts file mapping those names to
127.0.0.1 and a trust store holding this server's certificate (both made by cloud-cert.sh).
Answers are computed from the request: speech segments are found by short-time energy in the uploaded
16 kHz mono 16-bit PCM, and TTS audio is a WAV synthesised from the text. An app id that starts with
"busy" gets one 503 on its task's first result poll, as a server under load would answer. Standard library only.

Usage: python3 cloud.py [port]      (default port 443, bind 127.0.0.1)
"""
import base64, hashlib, io, json, math, re, ssl, struct, sys, threading, uuid, wave
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

HERE = Path(__file__).resolve().parent
RATE = 16000
TASKS = {}                      # task id -> list of (start_ms, end_ms, text)
BUSY = set()                    # task ids whose first result poll answers 503, as a transient server error
LOCK = threading.Lock()


# ---------------------------------------------------------------- audio analysis
def pcm_samples(raw: bytes) -> array:
    """16-bit LE mono samples; a RIFF/WAVE header is skipped by locating the 'data' chunk."""
    if raw[:4] == b"RIFF" and raw[8:12] == b"WAVE":
        pos = 12
        while pos + 8 <= len(raw):
            cid, size = raw[pos:pos + 4], struct.unpack("<I", raw[pos + 4:pos + 8])[0]
            pos += 8
            if cid == b"data":
                raw = raw[pos:pos + size]
                break
            pos += size + (size & 1)
        else:
            raw = b""
    a = array("h", raw[: len(raw) // 2 * 2])
    if sys.byteorder == "big":
        a.byteswap()
    return a


def find_segments(raw: bytes, frame_ms=20, rel=0.1, floor=300.0, gap_ms=300, min_ms=100):
    """Speech segments [(start_ms, end_ms, word)] from short-time RMS energy."""
    s, n = pcm_samples(raw), RATE * frame_ms // 1000
    rms = [math.sqrt(sum(x * x for x in s[i:i + n]) / n) for i in range(0, len(s) - n + 1, n)]
    if not rms:
        return []
    thr = max(floor, rel * max(rms))
    runs, start = [], None
    for i, v in enumerate(rms + [0.0]):          # sentinel closes a trailing run
        if v >= thr and start is None:
            start = i
        elif v < thr and start is not None:
            runs.append([start * frame_ms, i * frame_ms]); start = None
    merged = []
    for r in runs:
        if merged and r[0] - merged[-1][1] < gap_ms:
            merged[-1][1] = r[1]
        else:
            merged.append(r)
    kept = [r for r in merged if r[1] - r[0] >= min_ms]
    return [(b, e, f"语音 片段{k}") for k, (b, e) in enumerate(kept, 1)]


def synth_wav(text: str, speed: float) -> bytes:
    """~200 ms tone per character (pitch from the code point), 60 ms gaps, scaled by 1/speed."""
    speed = min(max(speed or 1.0, 0.5), 2.0)
    tone, gap = int(RATE * 0.2 / speed), int(RATE * 0.06 / speed)
    fade = RATE // 200
    out = array("h")
    for ch in text:
        if ch.isspace():
            out.extend([0] * (tone + gap)); continue
        f = 180.0 + (ord(ch) % 32) * 15.0
        for i in range(tone):
            env = min(1.0, i / fade, (tone - 1 - i) / fade)
            out.append(int(9000 * env * math.sin(2 * math.pi * f * i / RATE)))
        out.extend([0] * gap)
    if sys.byteorder == "big":
        out.byteswap()
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(RATE); w.writeframes(out.tobytes())
    return buf.getvalue()


def new_task(segments, app_id="") -> str:
    tid = uuid.uuid4().hex
    with LOCK:
        TASKS[tid] = segments
        if str(app_id).startswith("busy"):
            BUSY.add(tid)
    return tid


def get_task(tid):
    with LOCK:
        return TASKS.get(tid)


def busy_once(tid) -> bool:
    with LOCK:
        if tid in BUSY:
            BUSY.discard(tid)
            return True
    return False


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    server_version = "cloud-stub/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("[cloud] %s %s\n" % (self.headers.get("Host", "-") if self.headers else "-", fmt % args))

    def body(self) -> bytes:
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while (size := int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)):
                data += self.rfile.read(size); self.rfile.readline()
            while self.rfile.readline().strip():     # trailers
                pass
            return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def reply(self, obj, status=200):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def bearer(self) -> str:
        m = re.fullmatch(r"Bearer\s+(\S.*)", self.headers.get("Authorization", "").strip())
        return m.group(1) if m else ""

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        qs = {k: v[0] for k, v in parse_qs(url.query).items()}
        fn = ROUTES.get((method, url.path))
        if fn is None:
            if method == "POST":
                self.body()                          # drain so the connection stays sane
            return self.reply({"error": f"no route {method} {url.path}"}, 404)
        try:
            fn(self, qs)
        except Exception as e:                       # keep serving; report as 500
            self.reply({"error": f"{type(e).__name__}: {e}"}, 500)

    # ---- iFlytek
    def iflytek_ok(self) -> bool:
        return bool(self.headers.get("X-Appid", "").strip()) and \
            re.fullmatch(r"[0-9a-fA-F]{32}", self.headers.get("X-CheckSum", "").strip()) is not None

    def iflytek_submit(self, qs):
        audio = self.body()
        if not self.iflytek_ok():
            return self.reply({"code": "10105", "desc": "illegal access"})
        tid = new_task(find_segments(audio), self.headers.get("X-Appid", ""))
        self.reply({"code": "0", "desc": "success", "data": [{"taskId": tid}]})

    def iflytek_result(self, qs):
        if not self.iflytek_ok():
            return self.reply({"code": "10105", "desc": "illegal access"})
        tid = qs.get("taskId", "")
        if not tid:                                  # fall back to taskId inside X-Param
            try:
                tid = json.loads(base64.b64decode(self.headers.get("X-Param", ""))).get("taskId", "")
            except Exception:
                tid = ""
        if busy_once(tid):
            return self.reply({"code": "10700", "desc": "server busy"}, 503)
        segs = get_task(tid)
        if segs is None:
            return self.reply({"code": "26601", "desc": "task not found", "data": []})
        text = json.dumps([{"bg": b, "ed": e, "onebest": t} for b, e, t in segs], ensure_ascii=False)
        self.reply({"code": "0", "desc": "success", "data": [{"taskId": tid, "status": 2, "data": {"text": text}}]})

    # ---- Volcengine
    def volc_submit(self, qs):
        raw = self.body()
        try:
            req = json.loads(raw or b"{}")
        except ValueError:
            return self.reply({"message": "invalid json"}, 400)
        app = req.get("app") or {}
        if not self.bearer() or not str(app.get("appid", "")).strip() or not str(app.get("token", "")).strip():
            return self.reply({"message": "unauthorized"}, 401)
        try:
            audio = base64.b64decode((req.get("audio") or {}).get("data", ""), validate=True)
        except ValueError:
            return self.reply({"message": "audio.data is not base64"}, 400)
        self.reply({"id": new_task(find_segments(audio), app.get("appid", ""))})

    def volc_query(self, qs):
        if not self.bearer():
            return self.reply({"message": "unauthorized"}, 401)
        if busy_once(qs.get("id", "")):
            return self.reply({"message": "server busy"}, 503)
        segs = get_task(qs.get("id", ""))
        if segs is None:
            return self.reply({"status": "failed"})
        self.reply({"status": "success", "text": " ".join(f"{b // 10} {e // 10} {t}" for b, e, t in segs)})

    # ---- MiniMax
    def minimax_t2a(self, qs):
        raw = self.body()
        if not self.bearer():
            return self.reply({"base_resp": {"status_code": 1004, "status_msg": "missing api key"}}, 401)
        try:
            req = json.loads(raw or b"{}")
        except ValueError:
            return self.reply({"base_resp": {"status_code": 2013, "status_msg": "invalid json"}})
        text = str(req.get("text") or "")
        if not text.strip():
            return self.reply({"base_resp": {"status_code": 1004, "status_msg": "text empty"}})
        speed = float((req.get("voice_setting") or {}).get("speed") or 1.0)
        wav = synth_wav(text, speed)
        self.reply({"data": {"audio": {"hex": wav.hex()}, "status": 2},
                    "extra_info": {"audio_length": (len(wav) - 44) * 1000 // (2 * RATE), "audio_sample_rate": RATE,
                                   "audio_format": "wav", "word_count": len(text)},
                    "base_resp": {"status_code": 0, "status_msg": "success"}})


ROUTES = {
    ("POST", "/v1/service/v1/audio/transcription"): Handler.iflytek_submit,
    ("GET", "/v1/service/v1/audio/transcription/result"): Handler.iflytek_result,
    ("POST", "/api/v1/auc/submit"): Handler.volc_submit,
    ("GET", "/api/v1/auc/query"): Handler.volc_query,
    ("POST", "/v1/t2a_v2"): Handler.minimax_t2a,
}


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):   # one line, e.g. failed TLS handshakes
        sys.stderr.write("[cloud] %s error: %r\n" % (client_address[0], sys.exc_info()[1]))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(HERE / "cloud-cert.pem", HERE / "cloud-key.pem")
    srv = TLSServer(("127.0.0.1", port), Handler)
    # Handshake lazily in the handler thread so one slow client cannot block accept().
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write(f"[cloud] listening on https://127.0.0.1:{port}\n")
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
