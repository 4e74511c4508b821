#!/usr/bin/env python3
"""Stand-in for the app's API server, in memory: api_server.py PORT TTL RELEASE INVITE... (see README)."""
import hashlib, json, os, secrets, sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer

port, ttl, release, invites = int(sys.argv[1]), float(sys.argv[2]), sys.argv[3], sys.argv[4:]
users, refresh, access = {}, {}, {}  # email -> [password, profile]; token -> email; token -> (email, expiry)


def read(name):
    path = os.path.join(release, name)
    return open(path, 'rb').read() if os.path.isfile(path) else b''


def version(name, number):
    data, number = read(name), read(number)
    return (int(number), hashlib.sha256(data).hexdigest()) if data and number else (0, '')


def session(email):
    tokens = secrets.token_hex(16), secrets.token_hex(16)
    refresh[tokens[0]], access[tokens[1]] = email, (email, time.time() + ttl)
    return 200, {'refreshToken': tokens[0], 'accessToken': tokens[1], 'profile': users[email][1]}


def route(path, body, bearer):
    if path == '/app/android/manifest.json':
        (bundle, bundle_hash), (shell, shell_hash) = version('hot.html', 'bundle-version.txt'), version('hyk.apk', 'shell-version.txt')
        return 200, {'bundleVersion': bundle, 'bundleSha256': bundle_hash, 'shellVersion': shell, 'shellSha256': shell_hash}
    data = read(os.path.basename(path)) if path in ('/app/android/hot.html', '/download/hyk.apk') else b''
    if data: return 200, data
    if path == '/v1/me':
        email, expiry = access.get(bearer, (None, 0))
        if expiry < time.time(): return 401, '登录已过期'
        if body is not None: users[email][1]['nickname'] = str(body.get('nickname', ''))
        return 200, users[email][1]
    if body is None: return 404, '没有这个接口'
    email, password = body.get('email', ''), body.get('password', '')
    if path == '/v1/auth/register':
        if body.get('invite') not in invites: return 403, '邀请码无效'
        if not email or not password: return 400, '邮箱和密码不能为空'
        if email in users: return 409, '该邮箱已注册'
        users[email] = [password, {'email': email, 'nickname': ''}]
    elif path == '/v1/auth/login':
        if users.get(email, [None])[0] != password: return 401, '邮箱或密码错误'
    elif path in ('/v1/auth/refresh', '/v1/auth/logout'):
        email = refresh.pop(body.get('refreshToken'), None)
        if path.endswith('logout'): return 200, {}
        if not email: return 401, '登录已失效'
    else: return 404, '没有这个接口'
    return session(email)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self): self.answer(None)

    def do_POST(self):
        try: body = json.loads(self.rfile.read(int(self.headers['Content-Length'] or 0)) or '{}')
        except ValueError: body = None
        self.answer(body if isinstance(body, dict) else {})

    def answer(self, body):
        code, out = route(self.path, body, self.headers.get('Authorization', '').removeprefix('Bearer '))
        out = out if isinstance(out, bytes) else json.dumps(out if isinstance(out, dict) else {'error': out}, ensure_ascii=False).encode()
        self.send_response(code); self.send_header('Content-Length', str(len(out))); self.end_headers(); self.wfile.write(out)


HTTPServer(('127.0.0.1', port), Handler).serve_forever()
