"""Stand-in for ParentLink's backend (/api/) and text-to-speech service (/tts/), for runs and tests here.
The assistant is not rebuilt: it answers from the text. The audio is a WAV with a short tone a word.
Usage: python3 stubs/server.py EMAIL:PASSWORD ...   (listens on 127.0.0.1:8765)"""
import io, itertools, json, math, re, secrets, struct, sys, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

accounts = dict(arg.split(":", 1) for arg in sys.argv[1:])
user_ids = {email: n for n, email in enumerate(accounts, 1)}
ids = itertools.count(1)
tokens, conversations, audio = {}, {}, {}  # token: user id; id: (user id, messages); path: WAV


def tones(text, rate=8000):
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(rate)
        for word in text.split():
            freq = 300 + sum(map(ord, word)) % 600
            w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * t / rate)))
                                   for t in range(rate // 5)))
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        wav = audio.get(self.path)
        self.send(200, wav, "audio/wav") if wav else self.send(404, {"error": "No such audio"})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        key = self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
        if self.path.startswith("/tts/"):
            text = body.get("input", {}).get("text", "")
            if not key or not text.strip():
                return self.send(400 if key else 401, {"error": "A key and some text are needed"})
            path = f"/audio/{next(ids)}.wav"
            audio[path] = tones(text)
            return self.send(200, {"output": {"audio": {"url": f"http://{self.headers['Host']}{path}"}}})
        if self.path == "/api/auth/login":
            email = body.get("email")
            if email not in accounts or accounts[email] != body.get("password"):
                return self.send(401, {"error": "Wrong email or password"})
            key = secrets.token_hex(16)
            tokens[key] = user_ids[email]
            return self.send(200, {"token": key, "user_id": tokens[key]})
        user = tokens.get(key)
        if user is None:
            return self.send(401, {"error": "Not logged in"})
        if self.path == "/api/conversations":
            conversations[number := next(ids)] = (user, [])
            return self.send(200, {"id": number})
        match = re.fullmatch(r"/api/conversations/(\d+)/messages", self.path)
        owner, messages = conversations.get(int(match[1]) if match else 0, (None, None))
        if owner != user:
            return self.send(404, {"error": "No such conversation"})
        text = body.get("content", "")
        messages += [text, f'You said "{text}" ({len(text.split())} words). Tell me more.']
        self.send(200, {"assistant_message": {"content": messages[-1]}})


ThreadingHTTPServer(("127.0.0.1", 8765), Handler).serve_forever()
