/*
 * Turns a BeaconArticle's HTML body into a full page. Protocol-relative image sources are given
 * https, in-page anchor links are prefixed with the article's url, and the result is wrapped in a
 * fixed header and footer. The header sets the viewport and links a stylesheet from the app's raw
 * resources.
 */
package com.melvinia.beacon.internal.domain.article

import com.melvinia.beacon.internal.core.model.BeaconArticle

class ArticleHtmlBuilder {

    fun buildArticle(article: BeaconArticle): String {
        val articleTextWithMissingProt = addMissingProtocolToImgSrc(article.text)
        val articleText: String = addUrlToTagertLinks(articleTextWithMissingProt, article.url)
        return Json.header + articleText + Json.footer
    }

    /**
     * Replaces every occurrence of the exact text <a href="# so that, with url U, <a href="#intro"
     * becomes <a href="U#intro"; single-quoted hrefs are left unchanged.
     */
    private fun addUrlToTagertLinks(articleText: String, url: String): String {
        val targetHyperlink = "<a href=\"#"
        val replacedHyperlink = "<a href=\"$url#"
        return articleText.replace(targetHyperlink, replacedHyperlink)
    }

    private fun addMissingProtocolToImgSrc(articleText: String): String {
        val targetSrcStart = "src=\"//"
        val replacedSrcStart = "src=\"https://"

        return articleText.replace(targetSrcStart, replacedSrcStart)
    }

    companion object Json {
        val header = """<!doctype html>
            <html>
            <head>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>
            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>
            </head>
            <body>
                <div class="c-article-container">
                    <article id="fullArticle">"""

        val footer = """</article>
            </div>
            </body>
            </html>"""
    }
}
