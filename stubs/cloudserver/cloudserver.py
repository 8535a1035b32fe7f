#!/usr/bin/env python3
# Stand-in for the cloud storage services used by this project's tests: BOS, KS3, Qiniu, UpYun,
# COS v4 and plain HTTP, answered from plain files (S3 itself is served by s3proxy, see start.sh).
#
# Usage: python3 cloudserver.py --data DIR [--log FILE] [--qiniu-domain-bucket NAME] [--fixed ADDR:PORT]
#
# Layout: DIR/<bos|ks3|qiniu|upyun|cos>/<bucket>/<key>, plain HTTP: DIR/http/<path>.
# Size, mtime, md5 (ETag), sha1 (COS sha), qiniu etag and content type (mimetypes) come from the file.
# Optional sidecar F.standin-meta.json next to file F (never listed nor served):
#   {"meta": {"owner": "bob"}, "headers": {"Content-Type": "text/x-a", "Cache-Control": "no-cache"}}
# "meta" is sent as x-bce-meta-/x-kss-meta-/x-qn-meta-/x-cos-meta-/x-upyun-meta-<name>.
#
# Listening; the dialect is picked by the Host name first, then by the local port:
#  127.0.0.2:80 (names mapped in stubs/hosts):
#   rs|rsf.qbox.me, rs|rsf|api.qiniu.com, ...          qiniu rs/rsf API: /stat/<entry>, /list
#   <bucket>.qiniudn.com | <bucket>.clouddn.com         qiniu download domain of <bucket>
#   v0.api.upyun.com (v1..v3)                           UpYun REST API: /<bucket>/<path>
#   <region>.file.myqcloud.com                          COS v4 JSON API: /files/v2/<appid>/<bucket>/<path>
#   <bucket>-<appid>.cos<region>.myqcloud.com, <bucket>-<appid>.file.myqcloud.com   COS download
#   [<bucket>.]<region>.bcebos.com                     BOS, virtual host or path style (/v1/...)
#   [<bucket>.]kss.ksyun.com, ks3-<region>.ksyun.com    KS3 (S3 XML)
#   any other name (www.baidu.com)                      plain HTTP
#  127.0.0.1:8481 BOS   8482 KS3   8483 qiniu download domain (bucket: --qiniu-domain-bucket, else
#  the only directory in DIR/qiniu)   8484 UpYun   8485 COS v4 JSON API   8486 plain HTTP
#  (s3proxy: S3 on 127.0.0.1:8480 from DIR/s3.)
import argparse, base64, email.utils, hashlib, html, json, mimetypes, os, re, sys, threading, time
import traceback, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit
from xml.sax.saxutils import escape

PORTS = {8481: 'bos', 8482: 'ks3', 8483: 'qdl', 8484: 'upyun', 8485: 'cos', 8486: 'http'}
META = '.standin-meta.json'
HOSTS = [(re.compile(r), d) for r, d in [  # group 1, when present, is a bucket
    (r'(?:rsf?|api|iovip|up|upload|uc)\.(?:qbox\.me|qiniu\.com)', 'qiniu'),
    (r'(.+)\.(?:qiniudn|clouddn|qnssl|qiniucdn)\.com', 'qdl'),
    (r'v\d\.api\.upyun\.com', 'upyun'),
    (r'(.+)-\d+\.(?:cos[a-z0-9-]*|file)\.myqcloud\.com', 'cosdl'),
    (r'[a-z0-9-]*\.file\.myqcloud\.com', 'cos'),
    (r'(?:(.+)\.)?[a-z0-9-]+\.bcebos\.com', 'bos'),
    (r'(?:(.+)\.)?(?:kss|ks3-[a-z0-9-]+)\.ksyun\.com', 'ks3')]]
ARGS = None
_log_lock, _hash_lock, _hashes = threading.Lock(), threading.Lock(), {}


def log(text):
    with _log_lock:
        ARGS.logf.write(text)
        ARGS.logf.flush()


def httpdate(t):
    return email.utils.formatdate(t, usegmt=True)


def isodate(t):
    return time.strftime('%Y-%m-%dT%H:%M:%S', time.gmtime(t)) + '.%03dZ' % (int(t * 1000) % 1000)


def hashes(path, st):
    """(md5 hex, sha1 hex, qiniu etag) of a file, cached by path, size and mtime."""
    k = (path, st.st_size, st.st_mtime_ns)
    with _hash_lock:
        if k in _hashes:
            return _hashes[k]
    md5, sha, blocks = hashlib.md5(), hashlib.sha1(), []
    with open(path, 'rb') as f:
        while True:
            b = f.read(4 << 20)  # qiniu's block size
            if not b:
                break
            md5.update(b), sha.update(b), blocks.append(hashlib.sha1(b).digest())
    q = b'\x16' + (blocks[0] if blocks else hashlib.sha1().digest()) if len(blocks) <= 1 \
        else b'\x96' + hashlib.sha1(b''.join(blocks)).digest()
    r = (md5.hexdigest(), sha.hexdigest(), base64.urlsafe_b64encode(q).decode())
    with _hash_lock:
        _hashes[k] = r
    return r


def resolve(root, *parts):
    """Path under root, or None when it would leave root."""
    p = os.path.normpath(os.path.join(root, *[x.lstrip('/') for x in parts]))
    return p if p == root or p.startswith(root + os.sep) else None


class Obj:
    def __init__(self, path):
        self.path, self.st = path, os.stat(path)
        self.size, self.mtime = self.st.st_size, self.st.st_mtime
        try:
            with open(path + META) as f:
                m = json.load(f)
        except FileNotFoundError:
            m = {}
        self.meta, self.headers = m.get('meta', {}), m.get('headers', {})
        self.ctype = self.headers.get('Content-Type') or mimetypes.guess_type(path)[0] \
            or 'application/octet-stream'

    md5 = property(lambda s: hashes(s.path, s.st)[0])
    sha1 = property(lambda s: hashes(s.path, s.st)[1])
    qetag = property(lambda s: hashes(s.path, s.st)[2])

    def extra(self, meta_prefix):
        h = [(k, v) for k, v in self.headers.items() if k.lower() != 'content-type']
        return h + [(meta_prefix + k.lower(), v) for k, v in self.meta.items()]


def get_obj(bdir, key):
    if not bdir or not key or key.endswith('/'):
        return None
    p = resolve(bdir, key)
    return Obj(p) if p and p != bdir and os.path.isfile(p) and not p.endswith(META) else None


def walk_keys(bdir, prefix):
    """Sorted keys (files) under bdir starting with prefix."""
    start, out = resolve(bdir, prefix[:prefix.rfind('/') + 1]), []
    if not start or not os.path.isdir(start):
        return out
    for dp, dns, fns in os.walk(start):
        rel = os.path.relpath(dp, bdir).replace(os.sep, '/')
        rel = '' if rel == '.' else rel + '/'
        dns[:] = [d for d in dns if (rel + d + '/').startswith(prefix) or prefix.startswith(rel + d + '/')]
        out += [rel + f for f in fns if (rel + f).startswith(prefix) and not f.endswith(META)]
    return sorted(out)


def page(keys, prefix, marker, delim, maxk):
    """S3-style page: ([(name, is_common_prefix)], truncated)."""
    ents = []
    for k in keys:
        if marker and k <= marker:
            continue
        isp = False
        if delim:
            i = k.find(delim, len(prefix))
            if i >= 0:
                k, isp = k[:i + len(delim)], True
                if (marker and k <= marker) or (ents and ents[-1] == (k, True)):
                    continue
        if len(ents) >= maxk:
            return ents, True
        ents.append((k, isp))
    return ents, False


def parse_range(h, size):
    m = re.fullmatch(r'\s*bytes=(\d*)-(\d*)\s*', h or '')
    if not m or m[1] == m[2] == '':
        return None
    if m[1] == '':
        n = int(m[2])
        return (max(0, size - n), size - 1) if n and size else 'bad'
    a, b = int(m[1]), int(m[2]) if m[2] else size - 1
    return 'bad' if a >= size else None if b < a else (a, min(b, size - 1))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'cloud-standin/1'
    timeout = 300

    def log_request(self, code='-', size='-'):
        log('  <- %s for %s\n' % (code, self.requestline))

    def log_message(self, fmt, *a):
        log('  ! %s\n' % (fmt % a))

    def do_GET(self):
        host = (self.headers.get('Host') or '').lower()
        port = self.server.server_address[1]
        log('%s %s:%d -> %s:%d %s\n%s' % (
            time.strftime('%H:%M:%S'), self.client_address[0], self.client_address[1],
            self.server.server_address[0], port, self.requestline,
            ''.join('    %s: %s\n' % kv for kv in self.headers.items())))
        n = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(n) if n > 0 else b''
        if 'chunked' in (self.headers.get('Transfer-Encoding') or '').lower():
            self.close_connection = True
        name, d, vb = re.sub(r':\d+$', '', host), None, None
        for rx, dd in HOSTS:
            m = rx.fullmatch(name)
            if m:
                d, vb = dd, m.group(1) if rx.groups else None
                break
        d = d or PORTS.get(port, 'http')
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.sent = False
        try:
            if self.command not in ('GET', 'HEAD') and d not in ('cos', 'qiniu'):
                return self.send(405, 'read-only stand-in\n', 'text/plain')
            getattr(self, 'd_' + d)(vb, unquote(u.path), q)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True
        except Exception:
            log(traceback.format_exc())
            if not self.sent:
                self.send(500, 'stand-in error\n', 'text/plain')
            self.close_connection = True

    do_HEAD = do_POST = do_PUT = do_DELETE = do_GET

    def root(self, d):
        return os.path.join(ARGS.data, d)

    def send(self, status, body=b'', ctype=None, headers=()):
        body = body.encode() if isinstance(body, str) else body
        self.sent = True
        self.send_response(status)
        if ctype:
            self.send_header('Content-Type', ctype)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def json(self, status, obj, headers=()):
        self.send(status, json.dumps(obj), 'application/json', headers)

    def send_file(self, o, headers):
        start, end, status, headers = 0, o.size - 1, 200, list(headers)
        r = parse_range(self.headers.get('Range'), o.size) if self.headers.get('Range') else None
        if r == 'bad':
            return self.send(416, '', 'text/plain', [('Content-Range', 'bytes */%d' % o.size)])
        if r:
            (start, end), status = r, 206
            headers.append(('Content-Range', 'bytes %d-%d/%d' % (start, end, o.size)))
        self.sent = True
        self.send_response(status)
        for k, v in [('Content-Type', o.ctype), ('Content-Length', str(end - start + 1)),
                     ('Last-Modified', httpdate(o.mtime)), ('Accept-Ranges', 'bytes')] + headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command == 'HEAD':
            return
        with open(o.path, 'rb') as f:
            f.seek(start)
            n = end - start + 1
            while n > 0:
                b = f.read(min(n, 1 << 20))
                if not b:
                    break
                self.wfile.write(b)
                n -= len(b)

    # ---- BOS: JSON listing, x-bce-meta-*, errors {code, message, requestId}
    def d_bos(self, vb, path, q):
        if path == '/v1' or path.startswith('/v1/'):
            path = path[3:]
        bucket, _, key = (vb, '', path[1:]) if vb else path[1:].partition('/')
        rid = str(uuid.uuid4())
        err = lambda st, c, m: self.json(st, {'code': c, 'message': m, 'requestId': rid},
                                         [('x-bce-request-id', rid)])
        bdir = resolve(self.root('bos'), bucket) if bucket else None
        if not bdir or not os.path.isdir(bdir):
            return err(404, 'NoSuchBucket', 'The specified bucket does not exist.')
        if not key:
            prefix, marker, delim = q.get('prefix', ''), q.get('marker', ''), q.get('delimiter', '')
            maxk = min(int(q.get('maxKeys') or 1000), 1000)
            ents, more = page(walk_keys(bdir, prefix), prefix, marker, delim, maxk)
            r = {'name': bucket, 'prefix': prefix, 'delimiter': delim, 'marker': marker, 'maxKeys': maxk,
                 'isTruncated': more, 'contents': [
                     {'key': k, 'lastModified': isodate(o.mtime)[:-5] + 'Z', 'eTag': o.md5, 'size': o.size,
                      'storageClass': 'STANDARD', 'owner': {'id': 'standin', 'displayName': 'standin'}}
                     for k, o in [(k, get_obj(bdir, k)) for k, p in ents if not p]],
                 'commonPrefixes': [{'prefix': k} for k, p in ents if p]}
            if more:
                r['nextMarker'] = ents[-1][0]
            return self.json(200, r, [('x-bce-request-id', rid)])
        o = get_obj(bdir, key)
        if not o:
            return err(404, 'NoSuchKey', 'The specified key does not exist.')
        self.send_file(o, [('ETag', '"%s"' % o.md5), ('x-bce-storage-class', 'STANDARD'),
                           ('x-bce-request-id', rid)] + o.extra('x-bce-meta-'))

    # ---- KS3: S3 XML, x-kss-meta-*
    def d_ks3(self, vb, path, q):
        bucket, _, key = (vb, '', path[1:]) if vb else path[1:].partition('/')
        x = lambda s: escape(str(s))

        def err(st, code, msg):
            self.send(st, '<?xml version="1.0" encoding="UTF-8"?><Error><Code>%s</Code><Message>%s</Message>'
                          '<Resource>%s</Resource><RequestId>%s</RequestId></Error>'
                      % (code, msg, x(path), uuid.uuid4().hex), 'application/xml')
        owner = '<Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner>'
        bdir = resolve(self.root('ks3'), bucket) if bucket else None
        if not bdir or not os.path.isdir(bdir):
            return err(404, 'NoSuchBucket', 'The specified bucket does not exist.')
        if not key:
            prefix, marker, delim = q.get('prefix', ''), q.get('marker', ''), q.get('delimiter', '')
            maxk = min(int(q.get('max-keys') or 1000), 1000)
            enc = (lambda s: quote(s, safe='/')) if q.get('encoding-type') == 'url' else (lambda s: s)
            ents, more = page(walk_keys(bdir, prefix), prefix, marker, delim, maxk)
            b = ['<?xml version="1.0" encoding="UTF-8"?>\n<ListBucketResult xmlns='
                 '"http://s3.amazonaws.com/doc/2006-03-01/"><Name>%s</Name><Prefix>%s</Prefix><Marker>%s</Marker>'
                 '<MaxKeys>%d</MaxKeys><Delimiter>%s</Delimiter><IsTruncated>%s</IsTruncated>'
                 % (x(bucket), x(enc(prefix)), x(enc(marker)), maxk, x(delim), str(more).lower())]
            if more:
                b.append('<NextMarker>%s</NextMarker>' % x(enc(ents[-1][0])))
            if q.get('encoding-type') == 'url':
                b.append('<Encoding-Type>url</Encoding-Type>')
            for k, p in ents:
                if not p:
                    o = get_obj(bdir, k)
                    b.append('<Contents><Key>%s</Key><LastModified>%s</LastModified><ETag>"%s"</ETag>'
                             '<Size>%d</Size>%s<StorageClass>STANDARD</StorageClass></Contents>'
                             % (x(enc(k)), isodate(o.mtime), o.md5, o.size, owner))
            b += ['<CommonPrefixes><Prefix>%s</Prefix></CommonPrefixes>' % x(enc(k)) for k, p in ents if p]
            return self.send(200, ''.join(b) + '</ListBucketResult>', 'application/xml')
        o = get_obj(bdir, key)
        if not o:
            return err(404, 'NoSuchKey', 'The specified key does not exist.')
        self.send_file(o, [('ETag', '"%s"' % o.md5)] + o.extra('x-kss-meta-'))

    # ---- Qiniu rs/rsf API: JSON, needs X-Reqid; errors 612/631 {"error": ...}
    def d_qiniu(self, vb, path, q):
        rid = [('X-Reqid', uuid.uuid4().hex[:16])]
        root = self.root('qiniu')
        info = lambda k, o: {'key': k, 'hash': o.qetag, 'fsize': o.size, 'mimeType': o.ctype,
                             'putTime': o.st.st_mtime_ns // 100, 'type': 0}
        if path.startswith('/stat/'):
            e = path[6:].split('/')[0]
            bucket, _, key = base64.urlsafe_b64decode(e + '=' * (-len(e) % 4)).decode().partition(':')
            bdir = resolve(root, bucket) if bucket else None
            if not bdir or not os.path.isdir(bdir):
                return self.json(631, {'error': 'no such bucket'}, rid)
            o = get_obj(bdir, key)
            if not o:
                return self.json(612, {'error': 'no such file or directory'}, rid)
            r = info(key, o)
            del r['key']
            return self.json(200, r, rid)
        if path == '/list':
            bdir = resolve(root, q.get('bucket', ''))
            if not q.get('bucket') or not bdir or not os.path.isdir(bdir):
                return self.json(631, {'error': 'no such bucket'}, rid)
            prefix, delim, mk = q.get('prefix', ''), q.get('delimiter', ''), q.get('marker', '')
            marker = json.loads(base64.urlsafe_b64decode(mk + '=' * (-len(mk) % 4)))['k'] if mk else ''
            limit = min(int(q.get('limit') or 1000), 1000) or 1000
            ents, more = page(walk_keys(bdir, prefix), prefix, marker, delim, limit)
            r = {'items': [info(k, get_obj(bdir, k)) for k, p in ents if not p]}
            if delim:
                r['commonPrefixes'] = [k for k, p in ents if p]
            if more:
                r['marker'] = base64.urlsafe_b64encode(json.dumps({'c': 0, 'k': ents[-1][0]}).encode()).decode()
            return self.json(200, r, rid)
        self.json(404, {'error': 'unsupported by the stand-in: ' + path}, rid)

    # ---- Qiniu download domain: GET/HEAD /<key>?e=&token=
    def d_qdl(self, vb, path, q):
        root, bucket = self.root('qiniu'), vb or ARGS.qiniu_domain_bucket
        if not bucket:
            bs = [b for b in os.listdir(root) if os.path.isdir(os.path.join(root, b))]
            bucket = bs[0] if len(bs) == 1 else ''
        rid = [('X-Reqid', uuid.uuid4().hex[:16])]
        o = get_obj(resolve(root, bucket), path[1:]) if bucket else None
        if not o:
            return self.json(404, {'error': 'Document not found'}, rid)
        self.send_file(o, [('ETag', '"%s"' % o.qetag)] + rid + o.extra('x-qn-meta-'))

    # ---- UpYun REST: /<bucket>/<path>; a folder answers "name\ttype\tsize\ttime" lines
    def d_upyun(self, vb, path, q):
        bucket, _, rel = path[1:].partition('/')
        bdir = resolve(self.root('upyun'), bucket) if bucket else None
        p = resolve(bdir, rel) if bdir and os.path.isdir(bdir) else None
        nf = lambda: self.json(404, {'msg': 'file or directory not found', 'code': 40400001,
                                     'id': uuid.uuid4().hex})
        if not p:
            return nf()
        if os.path.isdir(p):
            lines = []
            for n in sorted(os.listdir(p)):
                if n.endswith(META):
                    continue
                st = os.stat(os.path.join(p, n))
                d = os.path.isdir(os.path.join(p, n))
                lines.append('%s\t%s\t%d\t%d' % (n, 'F' if d else 'N', 0 if d else st.st_size, int(st.st_mtime)))
            return self.send(200, '\n'.join(lines), 'text/plain; charset=utf-8',
                             [('x-upyun-file-type', 'folder'),
                              ('x-upyun-file-date', str(int(os.stat(p).st_mtime)))])
        o = get_obj(bdir, rel)
        if not o:
            return nf()
        self.send_file(o, [('ETag', '"%s"' % o.md5), ('x-upyun-file-type', 'file'),
                           ('x-upyun-file-size', str(o.size)), ('x-upyun-file-date', str(int(o.mtime)))]
                       + o.extra('x-upyun-meta-'))

    # ---- COS v4 JSON API: /files/v2/<appid>/<bucket>/<path>?op=stat|list
    def d_cos(self, vb, path, q):
        m = re.fullmatch(r'/files/v2/(\d+)/([^/]+)(/.*)?', path)
        rid = str(uuid.uuid4())
        err = lambda st, c, msg: self.json(st, {'code': c, 'message': msg, 'request_id': rid})
        if not m:
            return err(400, -1, 'ERROR_CMD_BAD_PATH')
        appid, bucket, cpath = m[1], m[2], m[3] or '/'
        op = q.get('op') or (json.loads(self.body or b'{}') if self.command == 'POST' else {}).get('op')
        bdir = resolve(self.root('cos'), bucket)
        if not bdir or not os.path.isdir(bdir):
            return err(404, -133, 'ERROR_CMD_BUCKET_NOTEXIST')

        def finfo(name, o, rel):
            url = 'http://%s-%s.file.myqcloud.com/%s' % (bucket, appid, quote(rel))
            return {'name': name, 'biz_attr': '', 'filesize': o.size, 'filelen': o.size, 'sha': o.sha1,
                    'ctime': int(o.mtime), 'mtime': int(o.mtime), 'access_url': url, 'source_url': url,
                    'authority': 'eInvalid', 'custom_headers': dict(
                        [('Content-Type', o.ctype)] + o.extra('x-cos-meta-'))}

        def dinfo(name, p):
            t = int(os.stat(p).st_mtime)
            return {'name': name, 'biz_attr': '', 'ctime': t, 'mtime': t}
        ok = lambda data: self.json(200, {'code': 0, 'message': 'SUCCESS', 'request_id': rid, 'data': data})
        if op == 'stat':
            if cpath.endswith('/'):
                p = resolve(bdir, cpath)
                return ok(dinfo(os.path.basename(p.rstrip('/')), p)) if p and os.path.isdir(p) \
                    else err(404, -166, 'ERROR_CMD_COS_PATH_NOT_EXIST')
            o = get_obj(bdir, cpath)
            return ok(finfo(os.path.basename(cpath), o, cpath[1:])) if o \
                else err(404, -197, 'ERROR_CMD_COS_FILE_NOT_EXIST')
        if op == 'list':
            folder = cpath[:cpath.rfind('/') + 1]
            prefix, fdir = cpath[len(folder):], resolve(bdir, folder)
            if not fdir or not os.path.isdir(fdir):
                return err(404, -166, 'ERROR_CMD_COS_PATH_NOT_EXIST')
            num, ctx = max(1, min(int(q.get('num') or 199), 1000)), q.get('context', '')
            if q.get('delimiter'):
                names = sorted(n + '/' if os.path.isdir(os.path.join(fdir, n)) else n
                               for n in os.listdir(fdir) if n.startswith(prefix) and not n.endswith(META))
            else:
                names = [k[len(folder) - 1:] for k in walk_keys(bdir, cpath[1:])]
            names = [n for n in names if n > ctx]
            infos = [dinfo(n, os.path.join(fdir, n)) if n.endswith('/')
                     else finfo(n, Obj(os.path.join(fdir, n)), folder[1:] + n) for n in names[:num]]
            more = len(names) > num
            return ok({'context': infos[-1]['name'] if more else '', 'listover': not more, 'infos': infos})
        err(400, -1, 'ERROR_CMD_UNSUPPORTED_BY_STANDIN op=%s' % op)

    # ---- COS download host <bucket>-<appid>.cos<region>.myqcloud.com: GET /<path>?sign=
    def d_cosdl(self, vb, path, q):
        o = get_obj(resolve(self.root('cos'), vb), path)
        if not o:
            return self.json(404, {'code': -197, 'message': 'ERROR_CMD_COS_FILE_NOT_EXIST'})
        self.send_file(o, [('ETag', '"%s"' % o.sha1)] + o.extra('x-cos-meta-'))

    # ---- plain HTTP: DIR/http/<path>; a folder gives its index.html or a generated listing
    def d_http(self, vb, path, q):
        root = self.root('http')
        p = resolve(root, path)
        if p and os.path.isdir(p) and os.path.isfile(os.path.join(p, 'index.html')):
            p = os.path.join(p, 'index.html')
        if p and os.path.isdir(p):
            base = path if path.endswith('/') else path + '/'
            items = ''.join('<li><a href="%s">%s</a></li>' % (quote(base + n), html.escape(n))
                            for n in sorted(os.listdir(p)) if not n.endswith(META))
            return self.send(200, '<html><body><ul>%s</ul></body></html>' % items, 'text/html; charset=utf-8')
        o = get_obj(root, os.path.relpath(p, root)) if p and p != root else None
        if not o:
            return self.send(404, 'Not Found\n', 'text/plain')
        self.send_file(o, [('ETag', '"%s"' % o.md5)] + o.extra('x-meta-'))


def main():
    global ARGS
    ap = argparse.ArgumentParser(description='Stand-in for the cloud storage services used in tests.')
    ap.add_argument('--data', required=True, help='data dir: <dialect>/<bucket>/<key>, http/<path>')
    ap.add_argument('--log', help='request log file (default stderr)')
    ap.add_argument('--qiniu-domain-bucket', default='', help='bucket served by the qiniu domain port 8483')
    ap.add_argument('--fixed', default='127.0.0.2:80', help='address for names in stubs/hosts')
    ARGS = ap.parse_args()
    ARGS.data = os.path.realpath(ARGS.data)
    ARGS.logf = open(ARGS.log, 'a', encoding='utf-8') if ARGS.log else sys.stderr
    for d in ('bos', 'ks3', 'qiniu', 'upyun', 'cos', 'http'):
        os.makedirs(os.path.join(ARGS.data, d), exist_ok=True)
    fa, _, fp = ARGS.fixed.rpartition(':')
    servers = []
    for addr in [(fa, int(fp))] + [('127.0.0.1', p) for p in sorted(PORTS)]:
        try:
            s = ThreadingHTTPServer(addr, Handler)
        except OSError as e:
            sys.exit('cloudserver: cannot listen on %s:%d: %s%s' % (addr + (e, (
                ' (needs root or CAP_NET_BIND_SERVICE; or use --fixed)' if isinstance(e, PermissionError) else ''))))
        s.daemon_threads = True
        servers.append(s)
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    log('cloudserver: data %s, listening on %s\n' % (ARGS.data, ', '.join(
        '%s:%d' % s.server_address for s in servers)))
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
