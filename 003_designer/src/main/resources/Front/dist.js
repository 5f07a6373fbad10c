/**
 * 发布构建配置（webpack --config dist.js）：压缩后输出到前端工程的dist目录，打包时作为包中的前端（frontend）
 */
const path = require('path');
const base = require('./base');

const config = base('${relativeSourceDir}', 'production');
config.output.path = path.resolve(__dirname, '../..${relattivePath}/dist', base.packageJsDirName);

module.exports = config;
