// Stand-in for the Flutter embedding's FlutterEngine, which can't be had here: it runs no Dart.
package io.flutter.embedding.engine

/**
 * Takes no Context, unlike the real constructor.
 */
class FlutterEngine
