package com.galdelia;

/**
 * このインターフェースは、コンテンツを更新するかどうかを判断するためのリスナーである。
 *
 */
public interface ShouldUpdateContentsListener {
}
