/**
 * 开发构建配置（webpack --config defaults.js）：带source map，直接输出到运行中的客户端目录
 * Project/Client/DravedorERP/layers（方案包中的前端也发布到这里）
 */
const path = require('path');
const base = require('./base');

const config = base('${relativeSourceDir}', 'development');
config.devtool = 'source-map';
config.output.path = path.resolve(__dirname, '../..${relattivePath}/../DravedorERP/layers', base.packageJsDirName);

module.exports = config;
