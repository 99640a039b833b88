package org.ixrafen.android

private const val INTERNET_CHECK =
    "https://apps.service.example/ixrafen/release.json"

private const val COLLECTOR =
    "https://apps.service.example/ixrafen/diagnostics"
