/*
 * Compose screens for reading settings, the privacy notice and the about page, all fed by
 * PoetViewModel state or PoetContent data. The settings screen collects the font size flow and
 * writes changes back through setFontSize, so the slider shows whatever value the model stores.
 * ExternalLink is shared by the privacy and about screens and only opens HTTPS addresses in an
 * outside app. The about screen also reads a bundled license text and shows it at the end of its
 * list.
 */
package com.lannelio.poet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable fun SettingsScreen(model:PoetViewModel, onPrivacy:()->Unit, onAbout:()->Unit){val size by model.fontSize.collectAsState()
Column(Modifier.padding(24.dp),verticalArrangement=Arrangement.spacedBy(20.dp),horizontalAlignment=Alignment.Start){Heading("阅读字号","$size sp · 同时跟随系统字体大小")
// 18 to 32 is 14 gaps, and 13 steps give 15 stops, so each stop is exactly 1 sp; toInt then
// truncates any float drift, for example 21.999 becomes 21.
Slider(value=size.toFloat(),onValueChange={model.setFontSize(it.toInt())},valueRange=18f..32f,steps=13)
OutlinedButton(onClick={model.setFontSize(22)}){Text("恢复默认")}
LinkRow("本应用隐私说明",onClick=onPrivacy);LinkRow("关于与来源",onClick=onAbout)}}
@Composable fun ExternalLink(title:String,url:String){
    val c=LocalContext.current
    // Remembered per link instance; it stays true after a failed launch until a later tap succeeds
    // and resets it to false.
    var failed by remember{mutableStateOf(false)}
    if(url.startsWith("https://")) {
        // runCatching turns a failed startActivity, such as when no app can handle the view
        // intent, into failed=true instead of a crash.
        TextButton(onClick={failed=runCatching{c.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))}.isFailure})
        {Text(title)}
        if(failed) Text("无法打开浏览器，可复制链接：$url",style=MaterialTheme.typography.bodyMedium)}}

@Composable fun PrivacyScreen(data:PoetContent){
    // trimIndent drops the blank first and last lines, so the notice starts at the title;
    // PrivacyIntro splits the result into paragraphs.
    val text=(""" 
${data.appName} Android 隐私说明
更新日期：2026年10月3日

阅读与记录
随包作品、人生背景和书画图版可离线阅读。本版收藏、阅读历史与位置只保存在本应用的设备存储中，三款应用彼此独立。删除应用会删除这些本地记录；不建立匿名云端账号，不提供账号登录或云端同步。

在线诗文
主动在寻踪中输入关键词、重试或浏览在线目录时，会将检索条件发送至共用诗文服务。服务会接收到通常的网络请求信息；读取过的在线作品保存在本机，便于继续阅读。未主动检索时不请求在线诗库。

权限与分享
仅申请网络访问，不要求定位、相机、通讯录、麦克风或照片权限，不展示广告。分享原文时打开系统分享面板，由你选择接收应用；查看外部出处时打开浏览器。装饰山水不读取所在地。

数据与联系
账号与云端同步功能尚未加入此Android版本，因此iOS的账号隐私流程不适用于本版。共用诗文服务使用Supabase及微诗后端。需要反馈，请联系feedback@poetry-reader.example。
""").trimIndent()
    LazyColumn(contentPadding=PaddingValues(24.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){item{PrivacyIntro(text)}
    item{Column{ExternalLink("查看应用隐私政策（HTTPS）","https://app.poetry-reader.example/privacy")
    ExternalLink("查看诗文服务隐私政策（HTTPS）","https://service.poetry-reader.example/privacy")}}}}
@Composable fun AboutScreen(data:PoetContent){val c=LocalContext.current
// Read once and kept across recompositions; if the asset is missing, open throws during
// composition.
val license=remember{c.assets.open("licenses/SourceHanSerif-OFL.txt").bufferedReader().use{it.readText()}}
LazyColumn(contentPadding=PaddingValues(24.dp),verticalArrangement=Arrangement.spacedBy(18.dp)){item{AboutIntro(data)}
item{Text("致谢与来源",style=MaterialTheme.typography.titleMedium)}
items(data.credits){CreditItem(it.title,it.detail)}
// Each source reuses CreditItem with its kind as the detail line and adds an HTTPS-only link.
items(data.sources){SourceItem(it.title,it.detail,it.url)}
item{Column{ExternalLink("诗文 CC BY-SA 4.0","https://creativecommons.org/licenses/by-sa/4.0/")
ExternalLink("一言 CC BY-NC-ND 4.0","https://creativecommons.org/licenses/by-nc-nd/4.0/")
ExternalLink("思源宋体 SIL OFL 1.1","https://openfontlicense.org/open-font-license-official-text/")}}
item{LicenseText(license)}}}

@Composable fun PrivacyIntro(text:String){
    // Blank lines split the text, so each block separated by one empty line becomes its own Text
    // 10 dp apart.
    Column(verticalArrangement=Arrangement.spacedBy(10.dp)){text.split("\n\n").forEach{Text(it,style=MaterialTheme.typography.bodyMedium)}}}
@Composable fun AboutIntro(data:PoetContent){
    Column(verticalArrangement=Arrangement.spacedBy(12.dp)){Heading(data.appName,data.tagline);Paragraph(data.biography)
    // The note is skipped when empty, so no blank gap is left under the biography.
    if(data.chronologyNote.isNotEmpty())Text(data.chronologyNote,style=MaterialTheme.typography.bodyMedium,color=MaterialTheme.colorScheme.onSurfaceVariant)}}
@Composable fun CreditItem(title:String,detail:String){
    Column{Text(title,style=MaterialTheme.typography.bodyLarge)
    if(detail.isNotEmpty())Text(detail,style=MaterialTheme.typography.bodyMedium,color=MaterialTheme.colorScheme.onSurfaceVariant)}}
@Composable fun SourceItem(label:String,kind:String,url:String){
    Column{CreditItem(label,kind);ExternalLink("查看出处",url)}}
@Composable fun LicenseText(license:String){
    Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Text("思源宋体许可",style=MaterialTheme.typography.titleMedium)
    Text(license,style=MaterialTheme.typography.bodySmall)}}
