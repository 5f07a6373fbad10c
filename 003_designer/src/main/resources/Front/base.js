/**
 * ${packageJsDirName}前端构建（webpack）的公共配置，由同目录的defaults.js（开发）和dist.js（发布）使用：
 * 入口为源码根目录下的index.js，其中的'forms/...'按源码目录（源码根目录${sourcePath}）解析，
 * 'framework/...'按前端工程的src目录解析，输出文件为${packageJsFileName}
 */
const path = require('path');

// 前端工程目录（Project/Client/LayerProject）
const projectDir = path.resolve(__dirname, '../..${relattivePath}');

module.exports = function (relativeSourceDir, mode) {
	const sourceRootDir = path.join(projectDir, 'src', relativeSourceDir);
	return {
		mode: mode,
		entry: path.join(sourceRootDir, 'index.js'),
		output: {
			filename: '${packageJsFileName}'
		},
		resolve: {
			modules: [path.join(sourceRootDir, '${sourcePath}'), path.join(projectDir, 'src'), 'node_modules']
		}
	};
};

// 输出目录（相对于输出根目录）
module.exports.packageJsDirName = '${packageJsDirName}';
