#!/usr/bin/env python3
"""Rewrites pom.xml's compiler excludes: every first-commit file that does not compile yet.

Compiles src/main/java (with stubs/java) against the build's class path, drops each file with an
error, and repeats until the rest compiles on its own; a folder whose files are all out is
written as one pattern. Run from the project root after adding classes: python3 tools/excludes.py
"""
import os, re, subprocess, collections, tempfile

SLICE = re.compile(r'\.\d+\.java$')


def java_files(root):
    out = []
    for d, _, names in os.walk(root):
        out += [os.path.join(d, n) for n in names if n.endswith('.java')]
    return sorted(out)


def class_path():
    cp = os.path.join('target', 'compile-cp.txt')
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp],
                   check=True, stdout=subprocess.DEVNULL)
    return open(cp).read().strip()


def compiling(files, stubs, cp):
    keep = set(files)
    work = tempfile.mkdtemp()
    while True:
        with open(os.path.join(work, 'args'), 'w') as f:
            f.write('\n'.join(sorted(keep) + stubs))
        r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-source', '8', '-target', '8',
                            '-encoding', 'UTF-8', '-implicit:none', '-sourcepath', work, '-cp', cp,
                            '-d', os.path.join(work, 'out'), '@' + os.path.join(work, 'args')],
                           capture_output=True, text=True)
        bad = set(re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M))
        if bad - keep:
            raise SystemExit('stubs/java does not compile:\n' + r.stderr[:4000])
        if not bad:
            return keep
        keep -= bad


def main():
    src = 'src/main/java/'
    files = [f for f in java_files(src) if not SLICE.search(f)]
    keep = compiling(files, java_files('stubs/java') if os.path.isdir('stubs/java') else [], class_path())
    out = collections.defaultdict(list)
    for f in sorted(set(files) - keep):
        out[os.path.dirname(f)].append(f[len(src):])
    lines = []
    for d in sorted(out):
        whole = len(out[d]) == len([f for f in files if os.path.dirname(f) == d])
        lines += [d[len(src):] + '/*.java'] if whole else out[d]
    lines.append('com/cyrarex/kaka/FlyActivity.*.java')
    pom = open('pom.xml').read()
    block = ''.join('            <exclude>%s</exclude>\n' % l for l in lines)
    pom = re.sub(r'(<!-- first-commit files that do not compile yet[^\n]*\n)(.*?)(          </excludes>)',
                 lambda m: m.group(1) + block + m.group(3), pom, flags=re.S)
    open('pom.xml', 'w').write(pom)
    print('%d files compile, %d exclude lines' % (len(keep), len(lines)))


if __name__ == '__main__':
    main()
