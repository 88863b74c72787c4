"""Writes every resource the game reads into src/main/resources, from the sources under res/ and
the tables in these modules. Run from the project root: python3 tools/make_resources.py"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import res_art  # noqa: E402
import res_db  # noqa: E402
import res_text  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for module in (res_text, res_art, res_db):
        module.build(OUT)
